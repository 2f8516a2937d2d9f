package com.torlelor.android.plus.shared.data.models.news

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.getDurationFromMillis
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.getNewsTiming
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import kotlin.math.max

private const val tag = "NewsPinned"

private const val DEFAULT_TITLE = "Featured News"

private const val TITLE_PREFIX = "Featured News —"

/**
 * Pinned news data model
 */
data class NewsPinned(val modules: List<Module?>?) {
    /**
     * Stories of all modules that have a title, at least one reading
     * and a valid timestamp.
     * Null if there are no modules or none of them has stories.
     */
    val stories: List<Module.Story>?
        get() {
            var modules = modules
            // Returns null when every module is null or has null or empty stories. If stories
            // exist but none pass validation, the result is an empty list, not null.
            if (modules == null || modules.isEmpty() || modules.none { !it?.stories.isNullOrEmpty() }) {
                Log.e(tag, "No modules or stories from the Pinned News API endpoint")
                return null
            }

            // Null modules are skipped, and a null stories list adds nothing.
            var pinnedStories = modules.filterNotNull().flatMap {
                it.stories ?: emptyList() }
            pinnedStories = pinnedStories.filterNotNull()
            // Validate
            pinnedStories = pinnedStories.filter {
                // Null readings count as empty. Requiring a timestamp above 1 drops stories whose
                // published time is missing, because those report -1.
                it.storyTitle.isNotNullOrEmpty() && it.readings?.isNotEmpty() ?: false && it.timestamp > 1L }


            return pinnedStories
        }

    data class Module(val stories: List<Story?>?) {

        data class Story (
            val internalID: String?,
            val storyTitle: String?,
            val published: Long?,
            val updatedAt: Long?,
            val primaryCategory: String?,
            val readings: List<Reading>?,
            val thumbnailImage: String?){

            data class Reading(val url: String?, val voice: String?, val durationMs: Int?){
            }


            /**
             * @return a Unix timestamp:  max(published, updatedAt),
             * published if updatedAt is missing, else -1
             */
            val timestamp: Long
                get() = if (published != null && updatedAt != null) {
                    // For example, published 1000 and updatedAt 1500 gives 1500. An updatedAt
                    // without a published gives -1.
                    max(published, updatedAt)
                } else if (published != null) {
                    published
                } else {
                    -1L
                }


            /**
             * Concat "timestamp" and "duration" formatted strings
             */
            fun storyTimeString(): String {
                val time = timestamp.getNewsTiming()
                // The duration of the reading that toFields streams, the first with a url.
                val duration = readings?.firstOrNull { it.url.isNotNullOrEmpty() }?.durationMs?.getDurationFromMillis()
                return "$time $duration"
            }

            /**
             * @return e.g. "Featured News — Technology" or else "Featured News"
             */
            fun playbackSubtitle(): String {
                return if (primaryCategory.isNotNullOrEmpty()) {
                    "$TITLE_PREFIX $primaryCategory"
                } else {
                    DEFAULT_TITLE
                }
            }


            /**
             * @return MetadataFields for this story
             * @return null if the id is missing or no reading has a url and a positive duration
             */
            fun toFields(): MetadataFields? {
                // A null or empty id rejects the story, so internalID is non-null below.
                val badID = internalID.isNullOrEmpty()
                if (badID) {
                    Log.e(tag, "bad story data no internalID field from server")
                    return null
                }

                // first reading with a url; its duration must be positive
                val lead = readings?.firstOrNull {
                    it.url.isNotNullOrEmpty()
                }
                val url = lead?.url
                val duration = lead?.durationMs
                // If no reading has a url, lead is null, so duration is null and the story is
                // rejected. Past this check, url is therefore non-empty. A duration of 0 or below
                // is also rejected.
                val badURL = duration == null || (duration < 1)
                if (badURL) {
                    Log.e(tag, "bad url or duration fields $lead")
                    return null
                }

                // fall back to the bundled news art
                val thumbnail = thumbnailImage?.getDownloadedBitmap(R.drawable.news_art)
                    ?: R.drawable.news_art.getBitmapFromDrawable()


                // A missing title becomes an empty string.
                return MetadataFields(
                    mediaIdData = internalID,
                    titleData = storyTitle ?: "",
                    subtitleData = storyTimeString(),
                    showEpisodeCategoryData = playbackSubtitle(),
                    iconUriData = thumbnailImage.getLocalOrProviderUri("news_art"),
                    iconBitmapData = thumbnail,
                    tabNameData = "News",
                    parentKeyData = "News",
                    durationData = duration.toLong(),
                    publishedData = this.timestamp,
                    mediaUrlData = url,
                    flagData = FLAG_PLAYABLE,
                )

            }

        }

    }
}
