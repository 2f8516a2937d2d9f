// Robolectric shadow standing in for React Native's native maps and arrays: Arguments answers with
// React Native's own Java-only map and array, since the JNI-backed ones cannot load on this JVM.
package com.facebook.react.standin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        // A cast of the result to WritableNativeMap throws here, unlike in React Native.
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
