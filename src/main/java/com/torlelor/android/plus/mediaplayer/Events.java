/*
 * Names the media player events sent to JS. Each constant carries the string used as the event
 * name.
 */
package com.torlelor.android.plus.mediaplayer;

/**
 * Media player events emitted to JS.
 */
enum Events {
    EVENT_ON_VIDEO_LOAD_START("onVideoLoadStart"),
    EVENT_ON_VIDEO_LOAD("onVideoLoad"),
    EVENT_ON_VIDEO_START("onVideoStart"),
    EVENT_ON_VIDEO_COMPLETE("onVideoComplete"),
    EVENT_ON_VIDEO_BUFFERING("onVideoBuffering"),
    EVENT_ON_VIDEO_FAIL("onVideoFail"),
    EVENT_ON_AUDIO_FOCUS_LOSS("onAudioFocusLoss"),
    EVENT_ON_PREROLL_LOAD_START("onPrerollLoadStart"),
    EVENT_ON_PREROLL_LOAD("onPrerollLoad"),
    EVENT_ON_PREROLL_START("onPrerollStart"),
    EVENT_ON_PREROLL_COMPLETE("onPrerollComplete"),
    EVENT_ON_PREROLL_FAIL("onPrerollFail"),
    EVENT_ON_PREROLL_CLICK("onPrerollClick"),
    EVENT_ON_PROGRESS("onProgress"),
    EVENT_ON_VOLUME_CHANGE("onVolumeChange");

    private final String mName;

    Events(String name) {
        mName = name;
    }

    /**
     * Returns the JS name rather than the constant name, so EVENT_ON_PROGRESS gives onProgress and
     * toString() can be passed straight on as the event name.
     */
    @Override
    public String toString() {
        return mName;
    }
}
