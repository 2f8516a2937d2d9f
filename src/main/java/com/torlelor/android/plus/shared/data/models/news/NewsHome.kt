/*
 * Holds the News home response and turns its stories into playable media entries. getStories
 * merges the stories from every module and drops those missing an id, a title or readings.
 * Story.toFields then takes the first reading that has a url and a positive duration as the audio
 * stream. It loads art from the thumbnail or a bundled drawable and fills MetadataFields.
 * listTimeString and toFields use the same reading choice and the same getTimestamp value.
 */
package com.torlelor.android.plus.shared.data.models.news

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.NewsRoot
import com.torlelor.android.plus.shared.utils.getDurationFromMillis
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.getNewsTiming
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import kotlin.math.max

private const val tag = "NewsHome"

data class NewsHome(
    val modules: List<Module>?,
) {

    /**
     * Returns null, with a log, when no module has stories. A story passes this filter even if
     * none of its readings has a url and a positive duration; toFields later returns null for such
     * a story.
     */
    fun getStories(): List<Module.Story>? {
        // Get the first non-empty story list among the modules
        val moduleStories = modules
            .takeIf { !it.isNullOrEmpty() }
            ?.firstOrNull { !it.stories.isNullOrEmpty() }
            ?.stories ?: emptyList()

        // Append all stories into one list
        val rawStories: List<Module.Story?> =
            modules?.filter { !it.stories.isNullOrEmpty() }
                ?.fold(mutableListOf()) { acc, module ->
                    acc.addAll(module.stories ?: mutableListOf())
                    acc
                } ?: emptyList()

        // Filter out stories that are missing data
        val metaDataStories =
            rawStories.mapNotNull {
                // The id and title must be non-empty and the readings list must have at least one
                // entry.
                if (
                    it?.internalID.isNotNullOrEmpty() &&
                    it?.storyTitle.isNotNullOrEmpty() &&
                    !it?.readings.isNullOrEmpty()
                )
                    it
                else
                    null
            }

        // moduleStories only decides between returning null and returning the list.
        return if (moduleStories.isNotEmpty())
            metaDataStories
        else {
            Log.e(tag, "API error getting News Home, story list is empty")
            null
        }
    }

    data class Module(
        val stories: List<Story?>?
    ) {

        data class Story(
            val internalID: String?,
            val storyTitle: String?,
            val published: Long?,
            val updatedAt: Long?,
            val thumbnailImage: String?,
            val readings: List<Reading>?,
        ) {

            data class Reading(
                val url: String?,
                val durationMs: Int?,
            )

            /**
             * Uses the later of published and updatedAt, or whichever one exists. For example,
             * 1000 and 2000 give 2000, only updatedAt 500 gives 500, and neither gives 0.
             */
            private fun getTimestamp() =
                if (published != null && updatedAt != null)
                    max(published, updatedAt)
                else
                    published ?: updatedAt ?: 0L

            /**
             * The duration shown comes from the reading that toFields streams.
             */
            fun listTimeString() =
                getTimestamp().getNewsTiming() +
                    " ${readings?.firstOrNull { it.url.isNotNullOrEmpty() && (it.durationMs ?: 0) > 0 }
                        ?.durationMs?.getDurationFromMillis()}"

            /**
             * Returns null when no reading has both a url and a positive durationMs.
             */
            fun toFields(): MetadataFields? {
                val audioStream =
                    readings
                        ?.firstOrNull { it.url.isNotNullOrEmpty() && (it.durationMs ?: 0) > 0 }
                if (audioStream == null) {
                    Log.e(tag, "bad API result, readings list data is required")
                    return null
                }

                // With a thumbnail, the downloaded bitmap is requested with news_art passed along.
                // With no thumbnail, the bundled news_art drawable is used directly.
                val albumArt = thumbnailImage
                    ?.getDownloadedBitmap(R.drawable.news_art)
                    ?: R.drawable.news_art.getBitmapFromDrawable()
                // The subtitle, the stream url, the duration and publishedData all come from the
                // same reading and timestamp. Because the chosen reading always has a positive
                // durationMs, the 0L fallback is not reached here.
                return MetadataFields(
                    mediaIdData = internalID ?: "",
                    titleData = storyTitle ?: "",
                    subtitleData = listTimeString(),
                    showEpisodeCategoryData = NewsRoot.NEWS_HOME.title,
                    iconUriData = thumbnailImage.getLocalOrProviderUri("news_art"),
                    iconBitmapData = albumArt,
                    tabNameData = "News",
                    parentKeyData = "NEWS_HOME",
                    mediaUrlData = audioStream.url,
                    durationData = audioStream.durationMs?.toLong() ?: 0L,
                    publishedData = getTimestamp(),
                    flagData = FLAG_PLAYABLE
                )
            }
        }
    }
}
