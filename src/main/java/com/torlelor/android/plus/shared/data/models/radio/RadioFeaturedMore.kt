/*
 * Models a list of radio shows and turns each show into a MetadataFields entry for a browsable
 * media item. Conversion picks a featured or more category, a bitmap with a drawable fallback, and
 * an image uri.
 */
package com.torlelor.android.plus.shared.data.models.radio

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri

import java.util.UUID

data class RadioFeaturedMore(
    val shows: List<Show>? = null
) {
    data class Show(
        val description: String?,
        val episodeNameParam: String?,
        val image: Image?,
        val readableShowName: String?
    ) {
        data class Image(
            val big: String?,
            val mid: String?
        ) {
            // prefers the mid image uri, falls back to the big one
            val imageUrl: String? = mid ?: big
        }

        fun toFields(isFeatured: Boolean): MetadataFields? {
            // Both the episode parameter and the show name are required, so a null or empty value
            // in either gives null; a null description is still accepted.
            if (episodeNameParam.isNullOrEmpty() || readableShowName.isNullOrEmpty()) {
                return null
            }
            val category = if (isFeatured) {
                "RADIO_FEATURED"
            } else {
                "RADIO_MORE"
            }
            // If there is no image or both urls are null, the call is skipped and the radio_art
            // drawable is used instead.
            val bitmap = (image?.imageUrl?.getDownloadedBitmap(R.drawable.radio_art)
                ?: R.drawable.radio_art.getBitmapFromDrawable())

            // The id is a fresh random UUID, so converting the same show twice gives two different
            // ids.
            return MetadataFields(
                UUID.randomUUID().toString(),
                readableShowName,
                description,
                episodeNameParam,
                image?.imageUrl.getLocalOrProviderUri(
                    "radio_art"
                ),
                bitmap,
                "Radio",
                category,
                "undefined",
                0L,
                0L,
                null,
                FLAG_BROWSABLE
            )
        }
    }
}
