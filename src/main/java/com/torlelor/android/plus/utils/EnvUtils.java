/*
 * Static readers that pull one optional value from a React Native ReadableMap. Each getter returns
 * the caller's default unless the map and key are non-null and the key is present.
 */
package com.torlelor.android.plus.utils;

import com.facebook.react.bridge.ReadableMap;

public class EnvUtils {
    public static String getString(ReadableMap readableMap, String key, String defaultVal) {
        String res = defaultVal;
        if (readableMap != null && key != null && readableMap.hasKey(key)) {
            res = readableMap.getString(key);
        }
        return res;
    }

    /**
     * The result is boxed, so a null default can be passed and returned when the key is absent.
     */
    public static Integer getInt(ReadableMap readableMap, String key, Integer defaultVal) {
        Integer res = defaultVal;
        if (readableMap != null && key != null && readableMap.hasKey(key)) {
            res = readableMap.getInt(key);
        }
        return res;
    }

    public static boolean getBoolean(ReadableMap readableMap, String key, boolean defaultVal) {
        boolean bool = defaultVal;
        if (readableMap != null && key != null && readableMap.hasKey(key)) {
            bool = readableMap.getBoolean(key);
        }
        return bool;
    }
}
