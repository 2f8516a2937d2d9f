/*
 * Turns radio episode cards from the feed into playable media metadata. getStories screens the
 * card list, and toFields converts one card into MetadataFields, falling back to a bundled
 * drawable for artwork. Each step that yields nothing logs an error and returns null.
 */
package com.torlelor.android.plus.shared.data.models.radio

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.durationInMillis
import com.torlelor.android.plus.shared.utils.getDateInfoFromPublished
import com.torlelor.android.plus.shared.utils.getDurationFromSeconds
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import java.util.UUID

private const val tag = "RadioEpisodes"

data class RadioEpisodes(
    val cards: List<Card?>?
) {

    data class Card(
        val id: String?,
        val duration: Int? = -1,
        val image: Any?,
        val playback: Playback?,
        val published: Long? = -1,
        val updatedAt: Long? = -1,
        val cardTitle: String?,
        val adParams: AdParams?,
        val mediaProgram: String?
    ) {
        val durationMs = duration.durationInMillis()
        /**
         * timestamp is a getter, so it can be used here even though it is declared below.
         */
        val showTiming = "${timestamp.getDateInfoFromPublished()} ${duration?.getDurationFromSeconds()}"

        private val timestamp: Long
            get() = when {
                // The later of the two times wins: published 100 and updatedAt 200 give 200.
                // updatedAt without published yields -1.
                published != null && updatedAt != null -> maxOf(published, updatedAt)
                published != null -> published
                else -> -1L
            }

        /**
         * Returns null when the wifi URL or duration is missing, the duration is under one second,
         * or mediaProgram is null. A null from the inner lets also reaches the logging elvis.
         */
        fun toFields(
            parentId: String,
            showId: String
        ) = playback?.wifi?.let { wifiUrl ->
            duration?.let { seconds ->
                if (seconds < 1 || mediaProgram == null) {
                    null
                } else {
                    // mediaIdData is a new random UUID on every call, so converting the same card
                    // twice gives two ids.
                    MetadataFields(
                        mediaIdData = UUID.randomUUID().toString(),
                        titleData = cardTitle ?: showId,
                        subtitleData = showTiming,
                        showEpisodeCategoryData = showId,
                        iconUriData = image.toString().getLocalOrProviderUri("radio_art"),
                        iconBitmapData = image?.let {
                            it.toString().getDownloadedBitmap(R.drawable.radio_art)
                        } ?: R.drawable.radio_art.getBitmapFromDrawable(),
                        tabNameData = "Radio",
                        parentKeyData = parentId,
                        niCodesData = adParams?.dfpTarget?.ni ?: "undefined",
                        durationData = durationMs,
                        publishedData = timestamp,
                        mediaUrlData = wifiUrl,
                        FLAG_PLAYABLE
                    )
                }
            }
        } ?: run {
            Log.e(
                tag,
                "issue with url ${playback?.wifi} or duration $duration or show name $mediaProgram"
            )
            null
        }

        data class AdParams(
            val dfpTarget: DfpTarget?
        ) {
            data class DfpTarget(
                val ni: String?
            )
        }

        data class Playback(
            val wifi: String?
        )
    }

    fun getStories() = cards?.takeIf {
        // The list is rejected only if no card has duration, published and playback together.
        // After that, the filter keeps any card with a positive duration.
        it.any { episode ->
            episode?.duration != null && episode.published != null && episode.playback != null
        }
    }?.filter { card -> card?.duration != null && card.duration > 0 }
        ?.distinctBy { card -> card?.cardTitle }
        ?: run {
            Log.e(tag, "No playable cards in the list of Radio Episodes")
            null
        }
}
