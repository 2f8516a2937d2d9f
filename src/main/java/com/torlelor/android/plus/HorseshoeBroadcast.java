/*
 * Defines the intent action string used for media button press events.
 */
package com.torlelor.android.plus;

public class HorseshoeBroadcast {
    public static final String ACTION_MEDIA_BUTTON_PRESS =
            "com.torlelor.android.horseshoe.mediaButtonPress";
}
