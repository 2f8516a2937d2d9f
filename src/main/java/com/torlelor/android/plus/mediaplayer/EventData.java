/*
 * Takes a one-time snapshot of a VideoPlayer's buffered duration, duration and position in
 * seconds.
 */
package com.torlelor.android.plus.mediaplayer;

/**
 * Wrapper class for event data.
 */
public class EventData {

    private double mBufferedDuration;
    private double mDuration;
    private double mCurrentTime;

    public EventData(VideoPlayer player) {
        // Dividing by 1000.0 keeps fractions, so 2500 ms becomes 2.5.
        mBufferedDuration = player.getBufferedDurationMs() / 1000.0;
        mDuration = player.getDurationMs() / 1000.0;
        mCurrentTime = player.getCurrentPositionMs() / 1000.0;
    }

    public double getCurrentTime() {
        return mCurrentTime;
    }

    public double getBufferedDuration() {
        return mBufferedDuration;
    }

    public double getDuration() {
        return mDuration;
    }
}
