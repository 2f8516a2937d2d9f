/*
 * Builds media metadata for a live radio stream and works out guest timing within a show.
 * menuFields takes only the first entry of shows and the region's data, and playingFields copies
 * that result with the chosen show's title, subtitle and artwork. Show and Guest times arrive in
 * seconds and are turned into epoch milliseconds. getCurrentGuest and getNextGuestStart read
 * guestList, which is filtered once at construction. Their results feed getDelayTiming, which
 * returns an absolute time in milliseconds, and getLiveRadioSubtitle.
 */
package com.torlelor.android.plus.shared.data.models.radio

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log

import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.RadioRegion
import com.torlelor.android.plus.shared.utils.TEN_MINS_IN_MILLIS

private const val tag = "RadioLiveSchedule"

/**
 * Added to the show end in getDelayTiming, so the returned time falls 100 ms after that end.
 */
private const val OFFSET_FOR_SHOWS = 100L

/**
 * Converts second-based fields to milliseconds; an Int times this Long gives a Long, so large
 * epoch seconds do not overflow Int.
 */
private const val MILLISECONDS_MULTIPLIER = 1000L

data class RadioLiveSchedule(val shows: List<Show?>?, val playback: Playback?) {

    /**
     * Returns null when shows is null, and also when its first element is null, even if later
     * entries exist.
     */
    fun menuFields(radioRegion: RadioRegion, artUri: Uri): MetadataFields? {
        if (shows != null) {
            val currentShow = shows.firstOrNull()
            if (currentShow != null) {
                // niCodes are joined with commas, or "undefined" when null or empty; the media URL
                // comes from Playback.mediaUrl.
                return MetadataFields(
                    radioRegion.name,
                    radioRegion.regionName,
                    radioRegion.frequencies,
                    currentShow.radioShowName,
                    artUri,
                    radioRegion.iconResource.getBitmapFromDrawable(),
                    "Radio",
                    "RADIO_ALL_STATIONS",
                    if (currentShow.niCodes.isNullOrEmpty()) "undefined" else currentShow.niCodes.joinToString(","),
                    mediaUrlData = playback?.mediaUrl(),
                    flagData = FLAG_PLAYABLE
                )
            }
        }
        Log.e(tag, "Server error, no shows")
        return null
    }

    fun playingFields(
        currentShow: Show?,
        mediaId: String,
        radioRegion: RadioRegion,
        artUri: Uri
    ): MetadataFields? {
        // Because this builds on menuFields, it is also null when shows has no usable first entry,
        // whatever currentShow is.
        val fields = menuFields(radioRegion, artUri)
        return if (currentShow != null) {
            fields?.copy(
                mediaIdData = mediaId,
                titleData = currentShow.radioShowName ?: "",
                subtitleData = currentShow.getLiveRadioSubtitle(),
                iconUriData = currentShow.squareShowImage.getLocalOrProviderUri("radio_art"),
                iconBitmapData =
                    (currentShow.squareShowImage ?: artUri.toString()).getDownloadedBitmap(radioRegion.iconResource),
                parentKeyData = radioRegion.name
            )
        } else {
            Log.e(tag, "Server error, no shows")
            null
        }
    }

    /**
     * Both bounds are strict, so a show whose start or end equals the time does not match; null
     * shows are skipped and the first match in list order wins.
     */
    fun getShowFromTimestamp(currentTimeMillis: Long = System.currentTimeMillis()): Show? =
        shows?.filterNotNull()?.find { show ->
            show.getShowStartTime() < currentTimeMillis && show.getShowEndTime() > currentTimeMillis
        }

    data class Playback(val wifi: String? = "", val threeG: String? = "") {
        fun mediaUrl(): String? {
            // threeG wins when non-empty; otherwise wifi is returned even if it is null or empty.
            return if (!threeG.isNullOrEmpty()) {
                threeG
            } else {
                Log.d(tag, "using wifi $wifi")
                wifi
            }
        }
    }

    data class Show(
        val radioShowName: String?,
        val niCodes: List<String>? = emptyList(),
        val showId: String? = "",
        val subtitleString: String?,
        val start: Int? = -1,
        val end: Int? = -1,
        val squareShowImage: String?,
        val guests: List<Guest?>?
    ) {
        /**
         * Evaluated once at construction; since guest starts are raised to the clock, a guest
         * whose time has passed is kept only if construction happens inside the show window.
         */
        private val guestList = guests?.let { list ->
            val start = getShowStartTime()
            val end = getShowEndTime()
            list.filter { it != null && it.getGuestStartTime() in start..end }
        } ?: emptyList()

        /**
         * A null value stays null, so the getters fall back to -1; the default -1 becomes -1000.
         */
        private fun Int?.toMilliseconds() = this?.let { it * MILLISECONDS_MULTIPLIER }

        fun getShowStartTime(): Long = start.toMilliseconds() ?: -1
        fun getShowEndTime(): Long = end.toMilliseconds() ?: -1

        /**
         * Matches a guest whose time has been reached but whose end (time plus TEN_MINS_IN_MILLIS)
         * is still ahead, in a show that has started.
         */
        private fun getCurrentGuest(): Guest? {
            val now = System.currentTimeMillis()
            return guestList.find { guest ->
                guest != null &&
                    getShowStartTime() <= guest.getGuestStartTime() &&
                    // The clock is read after the start, which is raised to the clock, so a
                    // guest on air passes even when the millisecond turns in between.
                    guest.getGuestStartTime() <= System.currentTimeMillis() &&
                    guest.getGuestEndTime() > now
            }
        }

        /**
         * Takes the first future guest in list order, not necessarily the earliest one.
         */
        private fun getNextGuestStart(): Long? {
            val now = System.currentTimeMillis()
            return guestList.find { guest ->
                guest != null &&
                    guest.getGuestStartTime() > now &&
                    guest.getGuestStartTime() in getShowStartTime()..getShowEndTime()
            }?.getGuestStartTime()
        }

        /**
         * Example: now 5_000, current guest ends at 8_000. A next guest at 6_000 gives 6_000, and
         * one at 9_000 gives 8_000.
         */
        fun getDelayTiming(): Long {
            val guest = getCurrentGuest()
            return if (guest != null) {
                val now = System.currentTimeMillis()
                // Matching is by name, so a guest sharing the last guest's name is treated as
                // last.
                if (guestList.lastOrNull()?.name == guest.name) { // current guest is last
                    // Either delay for the show end time or now
                    (getShowEndTime() + OFFSET_FOR_SHOWS).takeIf { it > now } ?: now
                } else {
                    getNextGuestStart()?.let { nextGuest ->
                        if (nextGuest in (now + 1) until guest.getGuestEndTime()) {
                            // next guest is coming sooner than current guest finishing
                            return nextGuest
                        }
                    }
                    if (guest.getGuestEndTime() > now) {
                        // Use end of current guest
                        return guest.getGuestEndTime()
                    }
                    return now
                }
            } else { // use next guest start or fall back to show end
                // No guest on air: wait for the next guest, or until just after the show ends.
                getNextGuestStart() ?: getShowEndTime() + OFFSET_FOR_SHOWS
            }
        }

        fun getLiveRadioSubtitle(): String {
            val guest = getCurrentGuest()
            return if (guest != null) {
                if (guest.name.isNullOrEmpty()) {
                    Log.w(tag, "error with guest data")
                    ""
                } else {
                    Log.d(tag, "setting guest name ${guest.name} for now playing window")

                    if (guest.company.isNullOrEmpty()) {
                        guest.name
                    } else {
                        "${guest.name} \u2014 ${guest.company}"
                    }
                }
            } else {
                Log.i(tag, "no guests to show")
                ""
            }
        }

        data class Guest(
            val company: String? = "",
            val name: String? = "",
            val time: Int? = null
        ) {
            /**
             * time 100 becomes 100_000 ms; if the clock is already later, the current clock is
             * returned instead; null gives -1.
             */
            fun getGuestStartTime(): Long =
                time?.let { it * MILLISECONDS_MULTIPLIER }
                    ?.let { if (it > System.currentTimeMillis()) it else System.currentTimeMillis() }
                    ?: -1L
            /**
             * Not raised to the clock, so the end can already be past while the start reads as
             * now; a null time gives -1 plus TEN_MINS_IN_MILLIS.
             */
            fun getGuestEndTime(): Long = (time?.let { it * MILLISECONDS_MULTIPLIER } ?: -1L) + TEN_MINS_IN_MILLIS
        }
    }
}
