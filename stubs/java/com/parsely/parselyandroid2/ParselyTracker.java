// Stand-in for Parse.ly's com.parsely.parselyandroid2.ParselyTracker (not served by any registry).
// There is no Parse.ly server: each tracked event is kept in memory, in order, as a map of what the
// app handed in.
package com.parsely.parselyandroid2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParselyTracker {

    private static ParselyTracker sInstance;

    private final String mSiteId;
    private final List<Map<String, Object>> mEvents = new ArrayList<>();
    private String mEngagedUrl;
    private String mVideoUrl;
    private boolean mIsVideoPlaying;

    private ParselyTracker(String siteId) {
        mSiteId = siteId;
    }

    /** The site id of the first call is kept; later calls return the same tracker. */
    public static synchronized ParselyTracker sharedInstance(String siteId, Context context) {
        if (sInstance == null) {
            sInstance = new ParselyTracker(siteId);
        }
        return sInstance;
    }

    /**
     * urlRef is ignored here, and the event keeps only the url, metadata and extra data.
     */
    public void trackPageview(String url, String urlRef, ParselyMetadata urlMetadata, Map<String, Object> extraData) {
        addEvent("pageview", url, urlMetadata, extraData);
    }

    public void startEngagement(String url, Map<String, Object> extraData) {
        mEngagedUrl = url;
        // One heartbeat event is logged at the start, while the SDK sends heartbeats on a timer
        // for as long as engagement lasts.
        addEvent("heartbeat", url, null, extraData);
    }

    public void stopEngagement() {
        mEngagedUrl = null;
    }

    public void trackPlay(String videoUrl, String urlRef, ParselyVideoMetadata videoMetadata, Map<String, Object> extraData) {
        // A play of the same video that is already playing is not counted again.
        if (mIsVideoPlaying && videoUrl.equals(mVideoUrl)) {
            return;
        }
        mVideoUrl = videoUrl;
        mIsVideoPlaying = true;
        addEvent("videostart", videoUrl, videoMetadata, extraData);
    }

    public void trackPause() {
        mIsVideoPlaying = false;
    }

    public void resetVideo() {
        mVideoUrl = null;
        mIsVideoPlaying = false;
    }

    private synchronized void addEvent(String action, String url, ParselyMetadata metadata, Map<String, Object> extraData) {
        Map<String, Object> event = new HashMap<>();
        event.put("apikey", mSiteId);
        event.put("action", action);
        event.put("url", url);
        event.put("metadata", metadata);
        event.put("extra_data", extraData);
        mEvents.add(event);
    }

    public synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(mEvents);
    }

    public String getEngagedUrl() {
        return mEngagedUrl;
    }

    public boolean isVideoPlaying() {
        return mIsVideoPlaying;
    }
}
