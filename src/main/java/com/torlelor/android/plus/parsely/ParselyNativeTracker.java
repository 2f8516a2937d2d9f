/*
 * React Native module that forwards page-view, engagement and video events from JavaScript to the
 * Parse.ly tracker. pInit calls sharedInstance with a site id from the caller, and the other
 * methods call it with a fixed site id and the current activity. JavaScript maps become Java maps
 * through toMap, which keeps only string, number and boolean values. Video calls build both a
 * metadata object and an extra-data map from the same input map.
 */
package com.torlelor.android.plus.parsely;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.parsely.parselyandroid2.ParselyTracker;
import com.parsely.parselyandroid2.ParselyVideoMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParselyNativeTracker extends ReactContextBaseJavaModule {

    public ParselyNativeTracker(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ParselyNativeTracker";
    }

    @ReactMethod
    public void pInit(String siteId) {
        // The result is not kept here; the other methods obtain the tracker again on each call.
        ParselyTracker.sharedInstance(siteId, getCurrentActivity());
    }

    @ReactMethod
    public void trackPageView(String url, ReadableMap extradata) {
        // A null extradata becomes a null map and is passed on as such.
        HashMap<String, Object> extradataMap = toMap(extradata);
        ParselyTracker.sharedInstance("news.example", getCurrentActivity())
                .trackPageview(url, null, null, extradataMap);
    }

    @ReactMethod
    public void startEngagement(String url) {
        // Starts engagement tracking for the URL with no extra data.
        ParselyTracker.sharedInstance("news.example", getCurrentActivity()).startEngagement(url, null);
    }

    @ReactMethod
    public void stopEngagement() {
        // Stops the engagement tracking begun by startEngagement.
        ParselyTracker.sharedInstance("news.example", getCurrentActivity()).stopEngagement();
    }

    @ReactMethod
    public void trackPlay(String videoUrl, ReadableMap videoMetadata) {
        // Only the duration comes from the metadata map; authors and tags are empty lists.
        ParselyVideoMetadata pVideoMetadata = toVideoMetadata(videoUrl, videoMetadata);
        Map<String, Object> extradata = toExtradataMap(videoUrl, videoMetadata);
        ParselyTracker.sharedInstance("news.example", getCurrentActivity())
                .trackPlay(videoUrl, null, pVideoMetadata, extradata);
    }

    @ReactMethod
    public void trackPause() {
        // Pauses tracking of the playing video.
        ParselyTracker.sharedInstance("news.example", getCurrentActivity()).trackPause();
    }

    @ReactMethod
    public void resetVideo(String videoUrl, ReadableMap videoMetadata) {
        ParselyTracker.sharedInstance("news.example", getCurrentActivity()).resetVideo();
    }

    private static ParselyVideoMetadata toVideoMetadata(String videoUrl, ReadableMap videoMetadata) {
        Map<String, Object> meta = toMap(videoMetadata);
        ArrayList<String> authors = new ArrayList<>();
        ArrayList<String> tags = new ArrayList<>();
        // Metadata must hold a numeric duration, which toMap returns as a Double; for example
        // 125.6 rounds to 126.
        int duration = (int)Math.round((Double)meta.get("duration"));
        return new ParselyVideoMetadata(authors, videoUrl, null, tags, null, null, null, duration);
    }

    private static Map<String, Object> toExtradataMap(String videoUrl, ReadableMap videoMetadata) {
        Map<String, Object> meta = toMap(videoMetadata);
        // Only the subscriber entry is copied; if it is absent, the result maps subscriber to
        // null.
        String subscriber = (String)meta.get("subscriber");
        Map<String, Object> extradata = new HashMap<>();
        extradata.put("subscriber", subscriber);
        return extradata;
    }

    private static HashMap<String, Object> toMap(ReadableMap readableMap) {
        HashMap<String, Object> extradataMap = new HashMap<>();

        // A null input returns null rather than an empty map.
        if (readableMap == null) {
            return null;
        }

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();

            // Currently, we are only handling String, number, boolean
            switch (readableMap.getType(key)) {
                case String:
                    extradataMap.put(key, readableMap.getString(key));
                    break;
                // Every number is read as a double, so an integer 3 is stored as 3.0.
                case Number:
                    extradataMap.put(key, readableMap.getDouble(key));
                    break;
                case Boolean:
                    extradataMap.put(key, readableMap.getBoolean(key));
                    break;
                // Keys holding maps, arrays or nulls are left out of the result.
                default:
                    break;
            }
        }
        return extradataMap;
    }
}
