// Robolectric shadows standing in for the JNI side of React Native's native maps and arrays
// (WritableNativeMap, WritableNativeArray and their readable bases), which cannot load on this JVM:
// their native storage is kept in Java, and React Native's own Java code reads it back as the
// native side would hand it over (numbers as Double, longs as Long, nested maps and arrays as is).
package com.facebook.react.standin;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShadowNativeCollections {

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        return value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    /** The native libraries count as loaded without loading anything, so no JNI call follows. */
    @Implements(value = ReactBridge.class, isInAndroidSdk = false)
    public static class ShadowReactBridge {
        @Implementation
        protected static void staticInit() {
        }
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        final Map<String, Object> mValues = new LinkedHashMap<>();

        @Implementation
        @Override
        public String toString() {
            // Gives Java's map form, such as {a=1.0}, not the JSON text that React Native's native
            // toString returns.
            return mValues.toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return mValues.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return mValues.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            List<ReadableType> types = new ArrayList<>();
            for (Object value : mValues.values()) types.add(typeOf(value));
            return types.toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        protected static HybridData initHybrid() {
            // Gives no HybridData, unlike React Native, which allocates a native map here; the
            // values live only in mValues of this shadow.
            return null;
        }

        @Implementation
        public void putBoolean(String key, boolean value) {
            mValues.put(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            mValues.put(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            mValues.put(key, (double) value);
        }

        @Implementation
        public void putLong(String key, long value) {
            mValues.put(key, value);
        }

        @Implementation
        public void putNull(String key) {
            mValues.put(key, null);
        }

        @Implementation
        public void putString(String key, String value) {
            mValues.put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            // Keeps a reference to the map that was put, so later writes to it show through. React
            // Native moves its native data in instead, and the map that was put counts as
            // consumed.
            mValues.put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            mValues.put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            mValues.putAll(((ShadowNativeMap) Shadow.extract(source)).mValues);
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        final List<Object> mValues = new ArrayList<>();

        @Implementation
        @Override
        public String toString() {
            return mValues.toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return mValues.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            List<ReadableType> types = new ArrayList<>();
            for (Object value : mValues) types.add(typeOf(value));
            return types.toArray();
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation
        public void pushNull() {
            mValues.add(null);
        }

        @Implementation
        public void pushBoolean(boolean value) {
            mValues.add(value);
        }

        @Implementation
        public void pushDouble(double value) {
            mValues.add(value);
        }

        @Implementation
        public void pushInt(int value) {
            mValues.add((double) value);
        }

        @Implementation
        public void pushLong(long value) {
            mValues.add(value);
        }

        @Implementation
        public void pushString(String value) {
            mValues.add(value);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            // Keeps a reference too, so the pushed array is not consumed as it is in React Native.
            mValues.add(value);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            mValues.add(value);
        }
    }
}
