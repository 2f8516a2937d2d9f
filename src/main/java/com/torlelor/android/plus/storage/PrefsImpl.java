/*
 * Implements Prefs on top of a SharedPreferences instance supplied by the caller. The device token
 * is stored under a fully qualified key, and agent id, session id and session key strings are read
 * under short keys. Each write opens its own editor and commits asynchronously with apply().
 * clear() wipes every key in the preferences but keeps the device token.
 */
package com.torlelor.android.plus.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class PrefsImpl implements Prefs {
    private static final String TAG = "PrefsImpl";

    public static final String KEY_DEVICE_TOKEN = "com.torlelor.android.plus.DEVICE_TOKEN";

    private static final String AGENT_ID = "agent_id";
    private static final String SESSION_ID = "session_id";
    private static final String SESSION_KEY = "session_key";

    private SharedPreferences mSharedPreferences;

    public PrefsImpl(SharedPreferences sharedPreferences) {
        this.mSharedPreferences = sharedPreferences;
    }

    @Override
    public String getDeviceToken() {
        Log.d(TAG, "getDeviceToken()");
        return mSharedPreferences.getString(KEY_DEVICE_TOKEN, null);
    }

    @Override
    public void setDeviceToken(String token) {
        Log.d(TAG, "setDeviceToken()");
        saveString(KEY_DEVICE_TOKEN, token);
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear()");

        // The device token survives a clear.
        String deviceToken = getDeviceToken();
        // The token is read first because clearing removes every key in these preferences,
        // KEY_DEVICE_TOKEN included.
        mSharedPreferences.edit().clear().apply();
        // A null or empty token is not written back, so after clear the key is absent and
        // getDeviceToken returns null.
        if (!TextUtils.isEmpty(deviceToken))
            setDeviceToken(deviceToken);
    }

    /**
     * Returns null when no agent id is stored, as do the session getters below for their keys.
     */
    public String getAgentId() {
        return mSharedPreferences.getString(AGENT_ID, null);
    }

    public String getSessionId() {
        return mSharedPreferences.getString(SESSION_ID, null);
    }

    public String getSessionKey() {
        return mSharedPreferences.getString(SESSION_KEY, null);
    }

    /**
     * Each helper makes and applies a single-key edit, so changing several keys this way gives
     * separate asynchronous writes, not one atomic change.
     */
    private void saveString(final String key, final String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    private void saveBoolean(final String key, final boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    private void saveLong(final String key, final long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    private void saveInt(final String key, final int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    private void saveFloat(final String key, final float value) {
        mSharedPreferences.edit().putFloat(key, value).apply();
    }

    // Doubles are stored as their raw long bits.
    private void saveDouble(final String key, final double value) {
        // Reading such a value back needs getLong followed by Double.longBitsToDouble, since
        // getFloat or any double getter would not match the stored long.
        mSharedPreferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
