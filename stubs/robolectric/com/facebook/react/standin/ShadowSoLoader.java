// Robolectric shadow standing in for SoLoader: React Native's native libraries cannot load on this
// JVM, so initialization does nothing and every library counts as loaded.
package com.facebook.react.standin;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }

    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
    }

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static void init(Context context, ExternalSoMapping externalSoMapping) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        // True even for a name that no library has, where SoLoader would throw
        // UnsatisfiedLinkError.
        return true;
    }

    @Implementation
    protected static boolean loadLibrary(String shortName, int loadFlags) {
        return true;
    }
}
