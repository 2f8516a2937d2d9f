/*
 * Holds one audio playback analytics event and flattens it into a Bundle of string values keyed by
 * analytics field names. returnBundle builds the full set of fields, and adjustedSessionBundle
 * reuses it and drops the publish datetime.
 */
package com.torlelor.android.plus.shared.player

import android.os.Bundle
import com.torlelor.android.plus.shared.utils.MILLISECONDS_FACTOR
import com.torlelor.android.plus.shared.utils.getDateString

internal data class FirebaseAnalyticEvent(
        val action: String,
        val label: String,
        val duration: Long,
        val program: String,
        val timestamp: Long?,
        val mediaTitle: String,
        val type: String,
        val niCodes: String = "undefined"
) {

    // Same as returnBundle() but without the publish datetime.
    fun adjustedSessionBundle(): Bundle = this.returnBundle().also {
        // returnBundle creates a new Bundle on each call, so removing the key here leaves other
        // bundles and the event's own fields untouched.
        it.remove("media_publish_datetime")
    }

    fun returnBundle(): Bundle {
        val bundle = Bundle()
        // Activity Events:
        bundle.putString("event_action", action)
        bundle.putString("event_label", label)

        // Standard Activity Data:
        bundle.putString("media_duration", (duration / MILLISECONDS_FACTOR).toString())
        bundle.putString("media_program", program)
        // Null, zero and negative timestamps all fall through to the literal undefined, so this
        // key is always present in the bundle.
        if (timestamp != null && timestamp > 0) {
            bundle.putString("media_publish_datetime", timestamp.getDateString())
        } else {
            bundle.putString("media_publish_datetime", "undefined")
        }
        bundle.putString("media_title", mediaTitle)
        bundle.putString("media_type", type)

        // Additional Fields:
        bundle.putString("event_name", "audio")
        bundle.putString("event_category", "audio")
        bundle.putString("media_player", BBAnalytics.mediaPlayerAnalyticsName)
        bundle.putString("media_technology", "nativeMobile")
        bundle.putString("ni_codes", niCodes)
        return bundle
    }
}
