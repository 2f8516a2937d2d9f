/*
 * Exposes a promise-based method that reads the device's advertising ID and whether ad tracking is
 * allowed. The lookup is queued on the React native-modules queue thread by a runnable that keeps
 * only a weak reference to the context. That runnable resolves the promise with a map of "id" and
 * "enabled", or rejects it with the exception it caught.
 */
package com.torlelor.android.plus.ads;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RNAdvertisingInfo extends ReactContextBaseJavaModule {

    public RNAdvertisingInfo(ReactApplicationContext reactContext) {

        super(reactContext);

    }

    @Override
    public String getName() {
        return "AdvertisingInfo";
    }

    /**
     * Holds the context weakly so the queued task does not keep the React context alive. If the
     * context has been collected by the time the task runs, the promise is rejected with a fixed
     * code and message instead.
     */
    static class GetGAIDThread implements Runnable {
        WeakReference<ReactApplicationContext> mContext;
        Promise mResult;

        public GetGAIDThread(ReactApplicationContext context, Promise result) {
            mContext = new WeakReference<>(context);
            mResult = result;
        }

        @Override
        public void run() {
            try {
                ReactApplicationContext reactCtx = mContext.get();
                if (reactCtx == null) {
                    mResult.reject("BBError", "context not available");
                    return;
                }
                // This Play services call blocks and must not run on the main thread, which is why
                // the lookup is queued instead of run in the calling method.
                AdvertisingIdClient.Info adAdvertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(reactCtx);
                WritableMap ret = Arguments.createMap();
                ret.putString(ID, adAdvertisingIdClientInfo.getId());
                // "enabled" is the inverse of the limit-ad-tracking flag: a user who has limited
                // ad tracking gets false here.
                ret.putBoolean(ENABLED, !adAdvertisingIdClientInfo.isLimitAdTrackingEnabled());
                mResult.resolve(ret);
            } catch (IOException e) {
                mResult.reject(e);
            } catch (GooglePlayServicesNotAvailableException e) {
                mResult.reject(e);
            } catch (GooglePlayServicesRepairableException e) {
                mResult.reject(e);
            } catch (NullPointerException e) {
                mResult.reject(e);
            }
        }
    }

    static String ID = "id";
    static String ENABLED = "enabled";

    @ReactMethod
    public void getAdvertisingInfo(final Promise promise){
        ReactApplicationContext ctx = getReactApplicationContext();
        // Returns at once; the promise is settled later, on the queue thread, by the runnable.
        ctx.runOnNativeModulesQueueThread(new GetGAIDThread(ctx, promise));
    }
}
