/*
 * A native module that carries only its name and declares no methods of its own for JavaScript to
 * call.
 */
package com.torlelor.android.plus.twitter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Exposed to JavaScript as "BBTwitterSignin".
 */
public class BBTwitterSigninModule extends ReactContextBaseJavaModule {

    public BBTwitterSigninModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BBTwitterSignin";
    }
}
