/*
 * Exposes the EvreRen SDK to React Native JavaScript through three bridge methods. Setting the
 * server mode picks the staging or production app id and starts the SDK through the shared
 * PXManager singleton. Verifying a response hands a URL and status to PXManager, which settles the
 * JavaScript promise either at once or after a challenge callback. Reading headers copies the
 * SDK's current request headers into a map JavaScript can use. The staging id is kept under
 * kPxStagingApplicationIdKey in default shared preferences and is removed again when production is
 * chosen.
 */
package com.torlelor.android.plus.evreren;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.torlelor.android.plus.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evreren.mobile_sdk.EvreRen;

import java.util.Map;

public class PXBridge extends ReactContextBaseJavaModule {

    /**
     * Preference key whose value is present only while staging mode is on.
     */
    public static final String kPxStagingApplicationIdKey = "kPxStagingApplicationIdKey";

    ReactApplicationContext mContext;

    public PXBridge(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "PXBridge";
    }

    @ReactMethod
    public void setStagingServerModeEnabled(Boolean stagingMode) {
        // stagingMode must not be null, since the ternary unboxes it; true picks the staging id
        // resource and false the production one.
        String id = mContext.getString(stagingMode ? R.string.perimeter_x_staging_app_id : R.string.perimeter_x_prod_app_id);
        // Every call starts the SDK again with the chosen id, and PXManager.start also reapplies
        // the policy.
        PXManager.getInstance().start((Application) mContext.getApplicationContext(), id);
        if (stagingMode) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(kPxStagingApplicationIdKey, id).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(kPxStagingApplicationIdKey).apply();
        }
    }

    @ReactMethod
    public void verifyResponse(String url, double statusCode, Promise promise) {
        // The promise is not always settled during this call; when the SDK reports a block, a
        // later challenge callback in PXManager settles it.
        PXManager.getInstance().verifyResponse(url, statusCode, promise);
    }

    @ReactMethod
    public void getHttpHeaders(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Each header is copied into a WritableMap, the type the bridge hands to JavaScript; an
        // empty header map resolves to an empty object.
        Map<String, String> headers = EvreRen.INSTANCE.headersForURLRequest(null);
        for (Map.Entry<String, String> item: headers.entrySet()) {
            map.putString(item.getKey(), item.getValue());
        }
        promise.resolve(map);
    }
}
