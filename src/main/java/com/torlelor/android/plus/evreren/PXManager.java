/*
 * Keeps one process-wide instance that starts the EvreRen SDK, turns off automatic request
 * interception and serves as the SDK's delegate. start(Application, String) stores the application
 * and app id that the private start reads, then applies the policy. verifyResponse saves the
 * caller's promise in one shared field and resolves it at once when the response is not a block.
 * When it is a block, the challenge-solved or challenge-cancelled callback settles the promise
 * later.
 */
package com.torlelor.android.plus.evreren;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.evreren.mobile_sdk.EvreRen;
import com.evreren.mobile_sdk.EvreRenDelegate;
import com.evreren.mobile_sdk.main.PXPolicy;

import kotlin.Unit;

public class PXManager implements EvreRenDelegate {

    private static final String TAG = "PXManager";

    private static final PXManager INSTANCE = new PXManager();

    private Application mApplication;
    /**
     * Holds the promise from the latest verifyResponse call; each call overwrites it, and nothing
     * clears it after it is settled.
     */
    private Promise mPromise;
    private String mPxAppId;

    public static PXManager getInstance() {
        return INSTANCE;
    }

    public void start(Application application, String pxAppId) {
        mApplication = application;
        mPxAppId = pxAppId;
        start();
        setPolicy();
    }

    public void verifyResponse(String url, double statusCode, Promise promise) {
        mPromise = promise;
        // JavaScript numbers arrive as double and are truncated to int, so 403.0 becomes 403; a
        // true result leaves the promise waiting for a delegate callback.
        boolean isPxBlock = EvreRen.INSTANCE.handleResponse(null, url, (int) statusCode);
        if (!isPxBlock) {
            mPromise.resolve("NotPXBlock");
        }
    }

    private void start() {
        // On success the visitor id is logged. On failure another attempt is posted to the main
        // looper one second later, and this repeats until the start succeeds.
        EvreRen.INSTANCE.start(mApplication, mPxAppId, this, false, started -> {
            if (started) {
                Log.i(TAG, "EvreRen vid: " + EvreRen.INSTANCE.vid(null));
            } else {
                Log.w(TAG, "EvreRen start was failed");
                new Handler(Looper.getMainLooper())
                    .postDelayed(this::start, DateUtils.SECOND_IN_MILLIS); // retry start after some time
            }
            // The callback is a Kotlin function returning Unit, so Java returns null.
            return null;
        });
    }

    private void setPolicy() {
        PXPolicy pxPolicy = new PXPolicy();
        // With automatic interception off, responses are checked through the explicit
        // handleResponse call in verifyResponse.
        pxPolicy.setRequestsInterceptedAutomaticallyEnabled(false);
        EvreRen.INSTANCE.setPolicy(pxPolicy, null);
    }

    @Override
    public void evrerenChallengeCancelledHandler(String appId) {
        // Rejects with "failed" when the challenge is cancelled; nothing happens if verifyResponse
        // has never run.
        if (mPromise != null) {
            mPromise.reject("failed");
        }
    }

    @Override
    public void evrerenChallengeSolvedHandler(String appId) {
        if (mPromise != null) {
            mPromise.resolve("success");
        }
    }

    /**
     * No action is taken here; the pending promise is settled by the solved or cancelled handler.
     */
    @Override
    public void evrerenRequestBlockedHandler(String appId) {
    }
}
