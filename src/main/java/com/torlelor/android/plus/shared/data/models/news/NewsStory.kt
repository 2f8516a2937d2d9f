/*
 * Models a news feed response, a title plus modules holding stories, and turns each usable story
 * into MetadataFields for a playable media item. The stories getter flattens every module into one
 * filtered list. categoryFromTitle derives a category label from the feed title. toFields checks
 * one story, picks its first usable reading and builds the fields, taking artwork from the
 * downloaded thumbnail or the news_art drawable. getTimestamp feeds both storyTimeString and
 * toFields.
 */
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

private const val TITLE_PREFIX = "Bloomberg "

private const val tag = "NewsStory"

data class NewsStory(
    val title: String?,
    val modules: List<Module?>?
) {
    /**
     * The getter returns as soon as any module has a non-empty story list, flattening all modules
     * at that point, so the result can still be empty after filtering. It returns null, with an
     * error log, only when no module has stories. Kept stories need a non-empty title and a
     * non-empty readings list.
     */
    val stories: List<Module.Story>?
        get() {
            modules?.takeIf { it.isNotEmpty() }?.forEach {
                it?.stories?.takeIf { it.isNotEmpty() }?.let {
                    return modules.filterNotNull()
                        .flatMap { it.stories ?: emptyList() }
                        .filterNotNull()
                        .filter { it.storyTitle.isNotNullOrEmpty() && it.readings.isNullOrEmpty().not() }
                }
            }
            Log.e(tag, "No modules or stories from the News Stories API endpoint")
            return null
        }

    val categoryFromTitle: String?
        get() {
            // A null or empty title gives "" rather than null.
            if (title.isNullOrEmpty()) return ""

            // A title made of TITLE_PREFIX followed by "World" yields "World"; any other title is
            // returned unchanged.
            return if (title.startsWith(TITLE_PREFIX)) {
                title.drop(TITLE_PREFIX.length)
            } else {
                title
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
            val readings: List<Reading>?
        ) {
            data class Reading(
                val url: String?,
                val durationMs: Int?
            )

            /**
             * Takes the later of published and updatedAt, so published 100 and updated 250 give
             * 250. updatedAt alone is ignored, and a missing published value gives -1.
             */
            fun getTimestamp(): Long {
                val publishedTime = published
                val updatedTime = updatedAt
                if (publishedTime != null && updatedTime != null) {
                    return max(publishedTime, updatedTime)
                } else if (publishedTime != null) {
                    return publishedTime
                }
                return -1
            }

            /**
             * Joins the relative timing of getTimestamp and the first reading's duration,
             * separated by a space.
             */
            fun storyTimeString(): String {
                return StringBuilder().apply {
                    append(
                        getTimestamp().getNewsTiming(),
                        " ",
                        readings?.firstOrNull()?.durationMs?.getDurationFromMillis()
                    )
                }.toString()
            }

            fun toFields(
                parentId: String,
                category: String,
            ): MetadataFields? {

                // Each check logs and returns null, so one bad field drops the whole story. The
                // timestamp check below rejects the -1 that getTimestamp returns when published is
                // missing.
                internalID.takeIf { it.isNullOrEmpty().not() } ?: run {
                    Log.e(tag, "bad story data returned from server")
                    return null
                }

                storyTitle.takeIf { it.isNullOrEmpty().not() } ?: run {
                    Log.e(tag, "bad story data returned from server")
                    return null
                }

                getTimestamp().takeIf { it >= 1 } ?: run {
                    Log.e(tag, "bad story data returned from server")
                    return null
                }

                // Uses the first reading with a non-empty url and a positive duration. Readings
                // [(a, 0), (b, 30000)] pick b.
                val reading =
                    readings?.firstOrNull { it.url.isNotNullOrEmpty() && (it.durationMs ?: 0) > 0 }

                reading ?: run {
                    Log.e(tag, "bad url or duration fields")
                    return null
                }

                // Falls back to the news_art bitmap when thumbnailImage is null or the download
                // call gives null.
                val thumbnail = thumbnailImage?.getDownloadedBitmap(R.drawable.news_art)
                    ?: R.drawable.news_art.getBitmapFromDrawable()

                // The checks above make the empty-string fallbacks unreachable. The duration is
                // the chosen reading's milliseconds.
                return MetadataFields(
                    mediaIdData = internalID ?: "",
                    titleData = storyTitle ?: "",
                    subtitleData = storyTimeString(),
                    showEpisodeCategoryData = category,
                    iconUriData = thumbnailImage.getLocalOrProviderUri("news_art"),
                    iconBitmapData = thumbnail,
                    tabNameData = "News",
                    parentKeyData = parentId,
                    durationData = reading.durationMs?.toLong() ?: 0,
                    publishedData = getTimestamp(),
                    mediaUrlData = reading.url,
                    flagData = FLAG_PLAYABLE
                )
            }
        }
    }
}
