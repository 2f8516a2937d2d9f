/*
 * Pairs each media control event with its event name string, which toString returns in place of
 * the constant's own name.
 */
package com.torlelor.android.plus.mediacontrols;

/**
 * Media control events emitted to JS when a notification button is pressed.
 */
enum Events {
    EVENT_ON_MEDIA_CONTROL_PLAY("onMediaControlPlay"),
    EVENT_ON_MEDIA_CONTROL_PAUSE("onMediaControlPause");

    private final String mName;

    Events(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
