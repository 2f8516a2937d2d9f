/*
 * Fetches radio, podcast and news data through the API client held by ApiService and returns
 * either the response object itself or a list of MetadataFields built from it. Every method
 * follows the same pattern: switch to the injected dispatcher, await one deferred API call, check
 * that the result has usable content, and otherwise log the reason and return null. Any thrown
 * exception also becomes null, so callers only ever see a value or null. The only state is the
 * dispatcher and the log tag, so the methods can be called in any order. Only getPinnedPodcast
 * chains two requests, using the pinned show's id to fetch its image.
 */
package com.torlelor.android.plus.shared.data.network

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.data.models.news.NewsCategory
import com.torlelor.android.plus.shared.data.models.news.NewsHome
import com.torlelor.android.plus.shared.data.models.news.NewsPinned
import com.torlelor.android.plus.shared.data.models.news.NewsStory
import com.torlelor.android.plus.shared.data.models.podcast.PodcastEpisodes
import com.torlelor.android.plus.shared.data.models.podcast.PodcastPinned
import com.torlelor.android.plus.shared.data.models.podcast.PodcastPinnedImage
import com.torlelor.android.plus.shared.data.models.podcast.PodcastsFeaturedMore
import com.torlelor.android.plus.shared.data.models.radio.RadioEpisodes
import com.torlelor.android.plus.shared.data.models.radio.RadioFeaturedMore
import com.torlelor.android.plus.shared.data.models.radio.RadioLiveSchedule
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import com.torlelor.android.plus.shared.utils.RadioRegion

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dispatcher defaults to Dispatchers.IO; passing another one changes where each await and the
 * mapping that follows it run.
 */
class NetworkDataRepository(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * The tag is taken from the runtime class, so a subclass would log under its own name.
     */
    private val tag = javaClass.simpleName
    /**
     * The schedule is returned only when its playback yields a media URL. A schedule whose
     * playback or URL is missing is treated like a failed call. The default argument asks for the
     * national region.
     */
    suspend fun getRegionRadioData(regionParam: String = RadioRegion.NATIONAL.regionParam): RadioLiveSchedule? {
        return withContext(dispatcher) {
            Log.d(tag, "API call getRadioRegionResult $regionParam")
            try {
                val response = ApiService.bloombergApiClient.getRegionalScheduleAsync(regionParam).await()
                // The safe call sends a null playback and a null URL down the same else branch.
                if (response.playback?.mediaUrl() != null) {
                    response
                } else {
                    Log.w(tag, "API call for $regionParam did not have any URL to play")
                    null
                }
            } catch (e: Exception) {
                // CancellationException is an Exception, so a cancellation during await is also
                // caught here, logged, and returned as null.
                Log.e(tag, "exception in getRadioRegionSchedule API call ${e.message}")
                null
            }
        }
    }

    /**
     * The whole response is returned when shows has at least one entry; a null or empty list gives
     * null.
     */
    suspend fun getFMRadioShowsData(): RadioFeaturedMore? {
        return withContext(dispatcher) {
            Log.v(tag, "getFeaturedAndMoreRadioShows")
            try {
                val response = ApiService.bloombergApiClient.getFMRadioAsync().await()
                if (!response.shows.isNullOrEmpty()) {
                    response
                } else {
                    Log.e(tag, "Error with API call for Featured and More radio")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getFeaturedAndMoreRadioShows API call ${e.message}")
                null
            }
        }
    }

    /**
     * Episodes are requested by showIdParam, and each story is mapped under parentId. The title of
     * the card whose id equals showIdParam is attached to every episode as its label.
     */
    suspend fun getRadioEpisodeFieldsData(
        parentId: String,
        showIdParam: String
    ): List<MetadataFields>? {
        return withContext(dispatcher) {
            Log.v(tag, "getRadioEpisodeFieldsAsync")
            try {
                val response = ApiService.bloombergApiClient.getRadioShowEpisodesAsync(showIdParam).await()
                val stories = response.getStories()
                if (!stories.isNullOrEmpty()) {
                    // If no card matches, smallArt is null and orEmpty below passes an empty
                    // string as the title.
                    val smallArt = response.cards?.firstOrNull {
                        it?.id == showIdParam
                    }
                    Log.d(tag, "sending menu items ${stories.size} episodes for ${smallArt?.cardTitle}")
                    // mapNotNull drops null stories and any story whose toFields yields null. The
                    // returned list can therefore be shorter than stories.size, or even empty.
                    stories.mapNotNull {
                        it?.toFields(parentId, smallArt?.cardTitle.orEmpty())
                    }
                } else {
                    Log.e(tag, "No cards in the list for the getRadioShowEpisodesAsync API call")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getRadioShowEpisodesAsync API call ${e.message}")
                null
            }
        }
    }

    /**
     * This makes two calls: first the pinned podcast list, then, if the pinned show has an id,
     * that show's image. A failure in either call makes the whole result null.
     */
    suspend fun getPinnedPodcast(): MetadataFields? {
        return withContext(dispatcher) {
            Log.v(tag, "getPinnedPodcast")
            try {
                val podcasts = ApiService.bloombergApiClient.getPinnedPodcastAsync().await()
                val pinnedShow = podcasts.getPinnedShow()
                if (pinnedShow != null) {
                    // The category comes from the first card only and may be null.
                    val pinnedCategoryName = podcasts.cards?.firstOrNull()?.categoryDescription
                    // The image request is made only for a non-empty id, and the !! below depends
                    // on this check.
                    if (pinnedShow.id.isNotNullOrEmpty()) {
                        val pinnedImage =
                            ApiService.bloombergApiClient.getPinnedPodcastImageAsync(pinnedShow.id!!).await()
                        Log.d(tag, "Got Podcast Pinned image ${pinnedImage.getDefImage()}")
                        pinnedShow.toFields(pinnedCategoryName, pinnedImage.getDefImage())
                    } else {
                        Log.w(tag, "Unable to find pinned podcast image to display")
                        // Without an id, the show is still returned, just with a null image.
                        pinnedShow.toFields(pinnedCategoryName, null)
                    }
                } else {
                    Log.e(tag, "no Pinned Card for Podcasts from API call")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getPinnedPodcast API call ${e.message}")
                null
            }
        }
    }

    /**
     * Null entries are filtered out before the emptiness test, so a list holding only nulls yields
     * null rather than an empty list.
     */
    suspend fun getFMPodcastData(): List<PodcastsFeaturedMore.Show>? {
        return withContext(dispatcher) {
            Log.v(tag, "getFMPodcastAsync")
            try {
                val shows = ApiService.bloombergApiClient.getFMPodcastsAsync().await().getShowList()?.filterNotNull()
                if (shows?.isNotEmpty() == true) {
                    shows
                } else {
                    Log.e(tag, "empty list from api call to get featured and more podcasts")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getFMPodcasts API call ${e.message}")
                null
            }
        }
    }

    /**
     * showName is the request parameter, while parentId is written into each episode's fields.
     */
    suspend fun getPodcastEpisodesData(parentId: String, showName: String): List<MetadataFields>? {
        return withContext(dispatcher) {
            Log.v(tag, "getPodcastEpisodesAsync")
            try {
                val podcastEpisodes =
                    ApiService.bloombergApiClient.getPodcastEpisodesAsync(showName).await().getStories()
                if (!podcastEpisodes.isNullOrEmpty()) {
                    podcastEpisodes.mapNotNull { it?.toFields(parentId) }
                } else {
                    Log.e(tag, "No Podcast Episodes returned in from the API endpoint")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getPodcastEpisodesAsync API call ${e.message}")
                null
            }
        }
    }

    /**
     * The same categoryArtUri and categoryArtBitmap are passed to every category. Because map is
     * used here, each category yields exactly one entry.
     */
    suspend fun getNewsCategoriesData(
        categoryArtUri: Uri,
        categoryArtBitmap: Bitmap?
    ): List<MetadataFields>? {
        return withContext(dispatcher) {
            Log.v(tag, "getNewsCategoriesAsync")
            try {
                val newsCategories = ApiService.bloombergApiClient.getNewsCategoriesAsync().await().getCategories()
                if (newsCategories?.isNotEmpty() == true) {
                    newsCategories.map { it.toFields(categoryArtUri, categoryArtBitmap) }
                } else {
                    Log.e(tag, "API error getting News Categories")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getNewsCategoriesAsync API call ${e.message}")
                null
            }
        }
    }

    suspend fun getNewsStoriesData(categoryPath: String): List<MetadataFields>? {
        return withContext(dispatcher) {
            Log.v(tag, "getNewsStoriesAsync")
            try {
                val response = ApiService.bloombergApiClient.getNewsStoriesForCategoryAsync(categoryPath).await()
                val stories = response.stories
                if (stories?.isNotEmpty() == true) {
                    // keep only the latest story per internal ID before mapping to fields
                    val filteredStories = stories.groupBy { it.internalID }.map {
                        // For example, stories A (id 7, time 100), B (id 7, time 200) and C (id 9,
                        // time 50) group as {7: [A, B], 9: [C]}, and B and C are kept. The output
                        // order follows the first appearance of each id. When timestamps tie,
                        // maxByOrNull keeps the earliest story in the group.
                        it.value.maxByOrNull { story -> story.getTimestamp() }
                    }.filterNotNull()
                    filteredStories.mapNotNull {
                        // Every story receives the response's categoryFromTitle, or an empty
                        // string when it is null.
                        it.toFields(categoryPath, response.categoryFromTitle.orEmpty())
                    }
                } else {
                    Log.v(tag, "No modules or stories from the News Stories API endpoint")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getNewsStoriesAsync API call, msg = ${e.message}")
                null
            }
        }
    }

    /**
     * Unlike the other methods, this one does not log on entry. Stories whose toFields yields null
     * are dropped.
     */
    suspend fun getNewsHomeData(): List<MetadataFields>? {
        return withContext(dispatcher) {
            try {
                val stories = ApiService.bloombergApiClient.getNewsHomeAsync().await().getStories()
                if (stories?.isNotEmpty() == true) {
                    Log.v(tag, "sending list for news home ${stories.size}")
                    stories.mapNotNull { it.toFields() }
                } else {
                    Log.e(tag, "No stories returned with call to fetch Top Stories")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getNewsHomeAsync API call, msg = ${e.message}")
                null
            }
        }
    }

    suspend fun getNewsPinnedData(): MetadataFields? {
        return withContext(dispatcher) {
            Log.v(tag, "getNewsPinnedAsync")
            try {
                val pinnedStories = ApiService.bloombergApiClient.getNewsPinnedAsync().await().stories
                if (pinnedStories?.isNotEmpty() == true) {
                    // Only the first pinned story is used and the rest are ignored. If its
                    // toFields yields null, the result is null even though the list was not empty.
                    pinnedStories.firstOrNull()?.toFields()
                } else {
                    Log.e(tag, "API error getting the Pinned News Story, stories is empty")
                    null
                }
            } catch (e: Exception) {
                Log.e(tag, "exception in getNewsPinnedAsync API call, msg = ${e.message}")
                null
            }
        }
    }
}
