/*
 * Declares the Retrofit endpoints for news, podcast and radio content, all relative to the base
 * URL chosen in ApiService, together with the shared Moshi instance that ApiService's converter
 * uses. Through the coroutine call adapter, each call returns a Deferred. Awaiting it yields the
 * parsed model, or throws when the request fails or the response is not a success.
 */
package com.torlelor.android.plus.shared.data.network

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

import com.squareup.moshi.Moshi

import kotlinx.coroutines.Deferred

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

private const val TIMEOUT_SETTING_ONE_MIN = 1L
private const val CACHE_FILENAME = "http_cache"
private const val CACHE_SIZE = 50L * 1024 * 1024 // 50 MiB
const val BASE_URL = "https://cdn-mobapi.torlelor.com/"
const val BASE_URL_QA = "https://qamobapi.torlelor.com/"

/**
 * Built once and reused for every response conversion. Moshi.Builder.add places
 * ApplicationJsonAdapterFactory ahead of Moshi's built-in adapters, so it is asked first for each
 * type.
 */
internal val moshi: Moshi = Moshi.Builder().add(ApplicationJsonAdapterFactory).build()

interface BloombergApi {

    @GET("wssmobile/v1/media/radioshows/sites/BLOOMBERG_APP/pages/podcasts?variant=android_auto")
    fun getFMPodcastsAsync(): Deferred<PodcastsFeaturedMore>

    @GET("wssmobile/v1/media/radioshows/pinned-podcasts?variant=android_auto")
    fun getPinnedPodcastAsync(): Deferred<PodcastPinned>

    // The {internalID} placeholder sits before the query string, as Retrofit requires, and its
    // value is URL-encoded as a single path segment.
    @GET("wssmobile/v1/stories/{internalID}?variant=android_auto")
    fun getPinnedPodcastImageAsync(@Path("internalID") internalID: String): Deferred<PodcastPinnedImage>

    // Retrofit escapes the path value, so a slash inside showName becomes %2F rather than starting
    // a new path segment.
    @GET("wssmobile/v1/media/radioshows/sites/BLOOMBERG_APP/pages/podcasts/modules/{showId}?variant=android_auto&expand=true")
    fun getPodcastEpisodesAsync(@Path("showId") showName: String): Deferred<PodcastEpisodes>

    @GET("wssmobile/v1/media/radioshows/sites/BLOOMBERG_APP/pages/radio")
    fun getFMRadioAsync(): Deferred<RadioFeaturedMore>

    @GET("wssmobile/v1/media/radioshows/sites/BLOOMBERG_APP/pages/radio/modules/{showId}?variant=android_auto&expand=true")
    fun getRadioShowEpisodesAsync(@Path("showId") showName: String): Deferred<RadioEpisodes>

    // When called without an argument, the request carries region=radio, appended after the fixed
    // variant and windowHours parameters.
    @GET("wssmobile/v1/media/live_schedule/radio?variant=android_auto&windowHours=4")
    fun getRegionalScheduleAsync(@Query("region") regionParameter: String = "radio"): Deferred<RadioLiveSchedule>

    @GET("wssmobile/v1/navigation/bloomberg_app/search-v2")
    fun getNewsCategoriesAsync(): Deferred<NewsCategory>

    @GET("wssmobile/v1/news/pinned-stories?variant=android_auto")
    fun getNewsPinnedAsync(): Deferred<NewsPinned>

    @GET("wssmobile/v2/sites/mobile/pages/home-v4?indexBarSize=6")
    fun getNewsHomeAsync(): Deferred<NewsHome>

    // With encoded = true, slashes in the value are not escaped, so categoryPath can carry a
    // multi-segment relative path. For example, wssmobile/v1/x/y is resolved against the base URL
    // to give the base followed by wssmobile/v1/x/y.
    @GET("{categoryPath}")
    fun getNewsStoriesForCategoryAsync(@Path(
        value = "categoryPath", encoded = true) categoryPath: String): Deferred<NewsStory>

}
