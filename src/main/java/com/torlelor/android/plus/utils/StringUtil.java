/*
 * String helpers for minute-second formatting, blank checks, and turning Bundle contents into JSON
 * text and back.
 */
package com.torlelor.android.plus.utils;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
    private static final String BLANK = "";
    public static final String TIME_FORMAT = "%02d:%02d";

    public static String getTimeFromSec(Integer seconds) {
        if (seconds == null || seconds == 0) {
            return BLANK;
        }

        // Whole minutes, then the remainder of seconds: 125 gives "02:05" and 3725 gives "62:05".
        return String.format(Locale.getDefault(), TIME_FORMAT,
                TimeUnit.SECONDS.toMinutes(seconds),
                seconds % TimeUnit.MINUTES.toSeconds(1));
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().equals(BLANK);
    }

    /**
     * Also rejects the literal text "null" in any letter case, as well as whitespace-only text.
     */
    public static boolean isNonNullText(String text) {
        return !isBlank(text) && !text.equalsIgnoreCase("null");
    }

    /**
     * Returns null if any value cannot be put into the JSON object.
     */
    public static String convertJSON(Bundle bundle) {
        JSONObject json = new JSONObject();

        Set<String> keys = bundle.keySet();
        for(String key : keys) {
            try {
                Object o = bundle.get(key);
                if (o instanceof Bundle) {
                    // A nested Bundle becomes its JSON text, so it is stored as an escaped string
                    // value rather than a nested object.
                    o = convertJSON((Bundle)o);
                }
                json.put(key, JSONObject.wrap(o));
            } catch ( JSONException e ) {
                return null;
            }
        }
        return json.toString();
    }

    /**
     * Every value goes in through getString, so a number 5 arrives as the string "5".
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }
}
