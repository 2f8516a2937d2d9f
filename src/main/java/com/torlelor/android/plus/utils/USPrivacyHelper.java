package com.torlelor.android.plus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReactContext;

import javax.annotation.Nullable;

/**
 * Stores the IAB US Privacy (CCPA) string in the default shared preferences.
 */
public class USPrivacyHelper {

    public static final String KEY_IABUSPRIVACY_STRING = "IABUSPrivacy_String";

    private static String sCcpaConsentString;

    /**
     * Null when the context is null.
     */
    @Nullable
    public static SharedPreferences getSharedPreferencesForIabSignal(ReactContext ctx) {
        // Retrieve shared preference for reading
        if(ctx != null) {
            Context appContext = ctx.getApplicationContext();
            return PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return null;
    }

    public static void updateCcpaConsentStringInNativeStorage(SharedPreferences prefSettings, String ccpaString) {
        // Ignore a null value or missing preferences
        if (ccpaString == null || prefSettings == null) return;
        // Check if the IAB String have been updated
        if (ccpaString.equals(sCcpaConsentString)) return;

        // Save the local IAB String
        synchronized (USPrivacyHelper.class) {
            // Re-checked under the lock because another thread may have stored the same string
            // since the first check.
            if (ccpaString.equals(sCcpaConsentString)) return;
            sCcpaConsentString = ccpaString;
            // A missing stored value counts as empty
            String preCCPAString = prefSettings.getString(KEY_IABUSPRIVACY_STRING, "");
            // No write when storage already holds the value, which happens when the static cache
            // is empty after a restart. A missing stored value only matches an empty string.
            if (preCCPAString.equals(ccpaString)) return;
            SharedPreferences.Editor pref = prefSettings.edit();
            pref.putString(KEY_IABUSPRIVACY_STRING, ccpaString);
            // commit writes synchronously, so the value is on disk before this returns.
            pref.commit();
        }
    }
}
