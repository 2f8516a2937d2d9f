// Stands in for comScore's streaming analytics (see com.comscore.Analytics): keeps each call the app makes,
// in order, with its position or metadata.
package com.comscore.streaming;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real class, no playback event is measured or sent to comScore here; each call is only
 * recorded.
 */
public class StreamingAnalytics {
    private final List<String> mCalls = new ArrayList<>();
    private AssetMetadata mMetadata;

    public List<String> getCalls() {
        return mCalls;
    }

    public AssetMetadata getMetadata() {
        return mMetadata;
    }

    public void createPlaybackSession() {
        mCalls.add("createPlaybackSession");
    }

    public void startFromPosition(long position) {
        mCalls.add("startFromPosition " + position);
    }

    public void notifyPlay() {
        mCalls.add("play");
    }

    public void notifyPause() {
        mCalls.add("pause");
    }

    public void notifyEnd() {
        mCalls.add("end");
    }

    public void notifyBufferStart() {
        mCalls.add("bufferStart");
    }

    public void notifyBufferStop() {
        mCalls.add("bufferStop");
    }

    public void notifySeekStart() {
        mCalls.add("seekStart");
    }

    public void setMetadata(AssetMetadata metadata) {
        mMetadata = metadata;
    }
}
