/*
 * React Native module that wraps two Lotame CrowdControl clients. The client instance collects and
 * sends behavior data, and the network instance fetches audience data. Each instance is created
 * only by its initialize method. Until then the behavior methods do nothing and getAudienceData
 * rejects.
 */
package com.torlelor.android.plus.lotame;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lotame.android.CrowdControl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RNLotame extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RNLotame";
    private final static int TIMEOUT_MILLIS = 5000;
    private static final String E_GET_AUDIENCE_ERROR = "E_GET_AUDIENCE_ERROR";

    // Lotame account ids (placeholders)
    private static final int CLIENT_ID = 0;
    private static final int NETWORK_ID = 0;

    /**
     * Both fields stay null until the matching initialize method runs, and every other method
     * checks them before use.
     */
    private CrowdControl mCcHttpsClient;
    private CrowdControl mCcHttpsNetwork;

    public RNLotame(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Creates the client only once; later calls keep the existing instance.
     */
    @ReactMethod
    public void initializeClient() {
        if (mCcHttpsClient == null) {
            mCcHttpsClient = new CrowdControl(getReactApplicationContext(), CLIENT_ID, CrowdControl.Protocol.HTTPS);
        }
    }

    /**
     * Same lazy, one-time creation as initializeClient, using the network id.
     */
    @ReactMethod
    public void initializeNetwork() {
        if (mCcHttpsNetwork == null) {
            mCcHttpsNetwork = new CrowdControl(getReactApplicationContext(), NETWORK_ID, CrowdControl.Protocol.HTTPS);
        }
    }

    @ReactMethod
    public void addBehaviorData(String key, String behaviorValue) {
        if (mCcHttpsClient != null) {
            // The value is passed before the key, in that argument order.
            mCcHttpsClient.add(behaviorValue, key);
        }
    }

    @ReactMethod
    public void sendBehaviorData() {
        if (mCcHttpsClient != null) {
            // Hands the collected data to the SDK's bcpAsync call; nothing is sent before
            // initializeClient.
            mCcHttpsClient.bcpAsync();
        }
    }

    @ReactMethod
    public void getAudienceData(Promise promise) {
        // Rejects instead of throwing, so the JavaScript promise always settles.
        if (mCcHttpsNetwork == null) {
            promise.reject(E_GET_AUDIENCE_ERROR, "Lotame is not initialized - Android");
            return;
        }
        try {
            // The 5000 ms limit is passed to the SDK as the wait for the audience result.
            String audienceJSON = mCcHttpsNetwork.getAudienceJSON(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            // A null or empty string rejects, so JavaScript only receives non-empty JSON.
            if (audienceJSON != null && !audienceJSON.isEmpty()) {
                promise.resolve(audienceJSON);
            } else {
                promise.reject(E_GET_AUDIENCE_ERROR, "audienceJSON is empty");
            }
        } catch (IOException exception) {
            // An IOException from the fetch rejects with the exception attached.
            promise.reject(E_GET_AUDIENCE_ERROR, exception);
        }
    }
}
