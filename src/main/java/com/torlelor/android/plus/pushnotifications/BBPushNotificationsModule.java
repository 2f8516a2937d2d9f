/*
 * Exposes a React Native method under the name BBPushNotifications that asks the app's
 * MainActivity to request push notification permission, handing it the JavaScript promise.
 */
package com.torlelor.android.plus.pushnotifications;

import com.torlelor.android.plus.MainActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BBPushNotificationsModule extends ReactContextBaseJavaModule {

    ReactApplicationContext mReactContext;

    public BBPushNotificationsModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BBPushNotifications";
    }

    @ReactMethod
    public void requestPushNotificationsPermission(Promise promise) {
        // When the current activity is absent or is not a MainActivity, no request is made and the
        // promise resolves to false.
        if (mReactContext.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) mReactContext.getCurrentActivity())
                .requestPushNotificationsPermission(false, promise);
        } else {
            promise.resolve(false);
        }
    }
}
