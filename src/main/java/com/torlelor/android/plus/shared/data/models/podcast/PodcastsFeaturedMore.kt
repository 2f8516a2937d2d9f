package com.torlelor.android.plus.shared.data.models.podcast

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import java.util.UUID

private const val tag = "PodcastFeaturedMore"

/**
 * Response wrapper for featured or more podcast shows; each show converts itself to
 * MetadataFields.
 */
data class PodcastsFeaturedMore(
    val shows: List<Show?>?
) {

    /**
     * Returns the shows whose title is not null and not empty, or null when no shows were returned.
     */
    fun getShowList(): List<Show?>? {
        // Null and empty lists both take the error branch. A non-empty list where no show has a
        // title gives an empty list, not null.
        return if (!shows.isNullOrEmpty()) {
            shows.filter { it?.showTitle != null && it.showTitle.isNotNullOrEmpty() }
        } else {
            Log.e(tag, "No Podcast Featured/More Episodes returned by the API call")
            null
        }
    }

    data class Show(
        val description: String?,
        val episodeNameParam: String?,
        val image: Image?,
        val showTitle: String?
    ) {

        data class Image(
            val mid: String?
        )

        /**
         * Adapts a model item into [MetadataFields].
         */
        fun toFields(isFeatured: Boolean): MetadataFields {
            /**
             * Stored as the parent key so featured and more items stay distinguishable.
             */
            val fieldType = if (isFeatured) "PODCASTS_FEATURED" else "PODCASTS_MORE"
            /**
             * Both branches fall back to the bundled podcast art, so imageBitmap is set whether or
             * not the download succeeds.
             */
            val imageBitmap = if (image?.mid != null) { // Try and get bitmap from API
                image.mid.getDownloadedBitmap(fallbackRes = R.drawable.podcast_art) ?: R.drawable.podcast_art.getBitmapFromDrawable() // Fallback: local art.
            } else { // Fallback: local art.
                R.drawable.podcast_art.getBitmapFromDrawable()
            }
            val imageUri = image?.mid.getLocalOrProviderUri("podcast_art")

            /**
             * A new random id on every call, so converting the same show twice gives different
             * ids. A null title becomes "".
             */
            return MetadataFields(
                mediaIdData = UUID.randomUUID().toString(),
                titleData = showTitle ?: "",
                subtitleData = description,
                showEpisodeCategoryData = episodeNameParam,
                iconUriData = imageUri,
                iconBitmapData = imageBitmap,
                tabNameData = "Podcasts",
                parentKeyData = fieldType,
                flagData = FLAG_BROWSABLE
            )
        }
    }
}
