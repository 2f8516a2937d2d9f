/*
 * Registers under the name RNComScore and holds two static helpers that JS cannot call through the
 * bridge. One starts comScore for the publisher, and the other turns a JS label map into a HashMap
 * of strings.
 */
package com.torlelor.android.plus.analytics;

import android.app.Application;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.HashMap;

/**
 * Exposed to JavaScript as "RNComScore". Starts comScore analytics for the publisher and turns
 * label maps from JS into the string maps comScore takes.
 */
public class RNComScore extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "RNComScore";

    // comScore publisher id (placeholder)
    private static final String PUBLISHER_ID = "0";

    public RNComScore(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Called with the Application rather than through JS. The publisher client is added to the
     * shared configuration before Analytics.start, so start runs with it.
     */
    public static void initializeComScore(Application application) {
        PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                .publisherId(PUBLISHER_ID)
                .build();
        Analytics.getConfiguration().addClient(publisherConfiguration);
        Analytics.start(application);
    }

    /**
     * Strings are kept as they are, numbers and booleans become their string form, and null, map
     * and array values are left out. A null map gives an empty one.
     */
    public static HashMap<String, String> getLabelsMap(ReadableMap labels) {
        // A new map on every call, so callers may change it freely.
        HashMap<String, String> labelsMap = new HashMap<>();
        if (labels == null) {
            return labelsMap;
        }
        ReadableMapKeySetIterator iterator = labels.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (labels.getType(key)) {
                case String:
                    labelsMap.put(key, labels.getString(key));
                    break;
                case Number:
                    // Whole numbers lose the ".0" that the double form would add, so 12 gives "12".
                    double number = labels.getDouble(key);
                    // A fraction keeps the double form, so 2.5 stays "2.5"; NaN fails the rint
                    // comparison and gives "NaN".
                    labelsMap.put(key, number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number));
                    break;
                case Boolean:
                    labelsMap.put(key, String.valueOf(labels.getBoolean(key)));
                    break;
                default:
                    break;
            }
        }
        return labelsMap;
    }
}
