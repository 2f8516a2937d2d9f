/*
 * Logs a named Firebase Analytics event from script code, turning the attribute map into a Bundle
 * of parameters. Only string and number values are carried over; booleans, nulls, maps and arrays
 * are dropped without an error.
 */
package com.torlelor.android.plus.analytics;

import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RNFabricAnswers extends ReactContextBaseJavaModule {
    public RNFabricAnswers(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void logCustomEvent(String eventName, ReadableMap customAttributes) {
        Bundle bundle = new Bundle();
        // customAttributes must not be null, since its iterator is requested directly; an empty
        // map logs the event with no parameters.
        ReadableMapKeySetIterator it = customAttributes.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType valueType = customAttributes.getType(key);
            if (valueType == ReadableType.String) {
                bundle.putString(key, customAttributes.getString(key));
            } else if (valueType == ReadableType.Number) {
                // Every number is stored as a double, so an attribute of 3 is logged as 3.0 rather
                // than as an integer value.
                bundle.putDouble(key, customAttributes.getDouble(key));
            }
        }

        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent(eventName, bundle);
    }

    private static final String REACT_CLASS = "FabricAnswers";
}
