/*
 * Maps each model class of the news, podcast and radio responses to its own JSON adapter for
 * Moshi. Moshi calls create whenever it needs an adapter for a type. The method compares the
 * type's raw class against a fixed list and returns a new adapter, or null so that Moshi moves on
 * to later factories and its built-in adapters. Adapters for classes with nested parts receive the
 * Moshi instance, so they can ask it for the adapters of those parts, and those lookups reach this
 * factory again when it is registered with that Moshi.
 */
package com.torlelor.android.plus.shared.data.network

import com.torlelor.android.plus.shared.data.models.news.KotshiNewsCategoryJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsCategory_SearchNavJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsCategory_SearchNav_ItemJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsCategory_SearchNav_Item_LinksJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsCategory_SearchNav_Item_Links_SelfJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsHomeJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsHome_ModuleJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsHome_Module_StoryJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsHome_Module_Story_ReadingJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsPinnedJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsPinned_ModuleJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsPinned_Module_StoryJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsPinned_Module_Story_ReadingJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsStoryJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsStory_ModuleJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsStory_Module_StoryJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.KotshiNewsStory_Module_Story_ReadingJsonAdapter
import com.torlelor.android.plus.shared.data.models.news.NewsCategory
import com.torlelor.android.plus.shared.data.models.news.NewsHome
import com.torlelor.android.plus.shared.data.models.news.NewsPinned
import com.torlelor.android.plus.shared.data.models.news.NewsStory
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastEpisodesJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastEpisodes_CardJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastEpisodes_Card_AdParamsJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastEpisodes_Card_AdParams_DfpTargetJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastEpisodes_Card_PlaybackJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinnedImageJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinnedImage_ComponentJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinnedImage_Component_ImageURLsJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinnedJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinned_CardJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinned_Card_AdParamsJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinned_Card_AdParams_DfpTargetJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastPinned_Card_PlaybackJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastsFeaturedMoreJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastsFeaturedMore_ShowJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.KotshiPodcastsFeaturedMore_Show_ImageJsonAdapter
import com.torlelor.android.plus.shared.data.models.podcast.PodcastEpisodes
import com.torlelor.android.plus.shared.data.models.podcast.PodcastPinned
import com.torlelor.android.plus.shared.data.models.podcast.PodcastPinnedImage
import com.torlelor.android.plus.shared.data.models.podcast.PodcastsFeaturedMore
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioEpisodesJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioEpisodes_CardJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioEpisodes_Card_AdParamsJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioEpisodes_Card_AdParams_DfpTargetJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioEpisodes_Card_PlaybackJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioFeaturedMoreJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioFeaturedMore_ShowJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioFeaturedMore_Show_ImageJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioLiveScheduleJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioLiveSchedule_PlaybackJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioLiveSchedule_ShowJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.KotshiRadioLiveSchedule_Show_GuestJsonAdapter
import com.torlelor.android.plus.shared.data.models.radio.RadioEpisodes
import com.torlelor.android.plus.shared.data.models.radio.RadioFeaturedMore
import com.torlelor.android.plus.shared.data.models.radio.RadioLiveSchedule
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Type

/**
 * Holds no fields, so the single object can be registered with any number of Moshi builders
 * without sharing mutable state.
 */
object KotshiApplicationJsonAdapterFactory : JsonAdapter.Factory {
  /**
   * Matching uses exact class equality, so a subclass of a listed model falls through to the final
   * null. Each match constructs a fresh adapter, while Moshi caches the adapters it gets back, so
   * for one Moshi instance this normally runs once per type. The order of the checks does not
   * change the result, since a class can equal at most one entry.
   */
  override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
    // Generic types are reduced to their class first. For List<NewsHome.Module>, the raw type is
    // List, which matches nothing here and returns null. Moshi's collection adapter then asks
    // again for NewsHome.Module, which matches its entry below.
    val rawType = Types.getRawType(type)
    // A request carrying any annotation is declined, even for a listed class, so qualified types
    // are left to whichever factory handles those annotations. Only an empty set lets the class
    // checks run.
    if (annotations.isNotEmpty()) return null
    // Top-level response of getNewsCategoriesAsync. SearchNav, Item, Links and Self each get their
    // own line because Moshi requests one adapter per class, one nesting level at a time.
    if (rawType == NewsCategory::class.java) return KotshiNewsCategoryJsonAdapter(moshi)
    if (rawType == NewsCategory.SearchNav::class.java) return KotshiNewsCategory_SearchNavJsonAdapter(moshi)
    if (rawType == NewsCategory.SearchNav.Item::class.java) return KotshiNewsCategory_SearchNav_ItemJsonAdapter(
        moshi)
    if (rawType == NewsCategory.SearchNav.Item.Links::class.java) return KotshiNewsCategory_SearchNav_Item_LinksJsonAdapter(
        moshi)
    // Leaf-level adapters such as this one are constructed without the Moshi instance, unlike
    // their parents above.
    if (rawType == NewsCategory.SearchNav.Item.Links.Self::class.java) return KotshiNewsCategory_SearchNav_Item_Links_SelfJsonAdapter()
    // Response of getNewsHomeAsync. The same Module, Story and Reading nesting repeats for pinned
    // news and category stories, but each family is listed separately because its model classes
    // are distinct.
    if (rawType == NewsHome::class.java) return KotshiNewsHomeJsonAdapter(moshi)
    if (rawType == NewsHome.Module::class.java) return KotshiNewsHome_ModuleJsonAdapter(moshi)
    if (rawType == NewsHome.Module.Story::class.java) return KotshiNewsHome_Module_StoryJsonAdapter(
        moshi)
    if (rawType == NewsHome.Module.Story.Reading::class.java) return KotshiNewsHome_Module_Story_ReadingJsonAdapter()
    // Response of getNewsPinnedAsync.
    if (rawType == NewsPinned::class.java) return KotshiNewsPinnedJsonAdapter(moshi)
    if (rawType == NewsPinned.Module::class.java) return KotshiNewsPinned_ModuleJsonAdapter(moshi)
    if (rawType == NewsPinned.Module.Story::class.java) return KotshiNewsPinned_Module_StoryJsonAdapter(
        moshi)
    if (rawType == NewsPinned.Module.Story.Reading::class.java) return KotshiNewsPinned_Module_Story_ReadingJsonAdapter()
    // Response of getNewsStoriesForCategoryAsync, whatever categoryPath was requested.
    if (rawType == NewsStory::class.java) return KotshiNewsStoryJsonAdapter(moshi)
    if (rawType == NewsStory.Module::class.java) return KotshiNewsStory_ModuleJsonAdapter(moshi)
    if (rawType == NewsStory.Module.Story::class.java) return KotshiNewsStory_Module_StoryJsonAdapter(
        moshi)
    if (rawType == NewsStory.Module.Story.Reading::class.java) return KotshiNewsStory_Module_Story_ReadingJsonAdapter()
    // Response of getPodcastEpisodesAsync. Its Card holds both AdParams, with DfpTarget nested one
    // level deeper, and Playback.
    if (rawType == PodcastEpisodes::class.java) return KotshiPodcastEpisodesJsonAdapter(moshi)
    if (rawType == PodcastEpisodes.Card::class.java) return KotshiPodcastEpisodes_CardJsonAdapter(
        moshi)
    if (rawType == PodcastEpisodes.Card.AdParams::class.java) return KotshiPodcastEpisodes_Card_AdParamsJsonAdapter(
        moshi)
    // DfpTarget and Playback sit at different depths, under AdParams and directly under Card, so
    // both need entries. Removing either would send that class on to the remaining factories.
    if (rawType == PodcastEpisodes.Card.AdParams.DfpTarget::class.java) return KotshiPodcastEpisodes_Card_AdParams_DfpTargetJsonAdapter()
    if (rawType == PodcastEpisodes.Card.Playback::class.java) return KotshiPodcastEpisodes_Card_PlaybackJsonAdapter()
    // Response of getPinnedPodcastImageAsync, with Component and ImageURLs below it.
    if (rawType == PodcastPinnedImage::class.java) return KotshiPodcastPinnedImageJsonAdapter(moshi)
    if (rawType == PodcastPinnedImage.Component::class.java) return KotshiPodcastPinnedImage_ComponentJsonAdapter(
        moshi)
    if (rawType == PodcastPinnedImage.Component.ImageURLs::class.java) return KotshiPodcastPinnedImage_Component_ImageURLsJsonAdapter()
    // Response of getPinnedPodcastAsync. It mirrors the PodcastEpisodes layout but uses its own
    // Card classes, so it needs a separate set of entries.
    if (rawType == PodcastPinned::class.java) return KotshiPodcastPinnedJsonAdapter(moshi)
    if (rawType == PodcastPinned.Card::class.java) return KotshiPodcastPinned_CardJsonAdapter(moshi)
    if (rawType == PodcastPinned.Card.AdParams::class.java) return KotshiPodcastPinned_Card_AdParamsJsonAdapter(
        moshi)
    if (rawType == PodcastPinned.Card.AdParams.DfpTarget::class.java) return KotshiPodcastPinned_Card_AdParams_DfpTargetJsonAdapter()
    if (rawType == PodcastPinned.Card.Playback::class.java) return KotshiPodcastPinned_Card_PlaybackJsonAdapter()
    // Response of getFMPodcastsAsync, nested as Show and then Image.
    if (rawType == PodcastsFeaturedMore::class.java) return KotshiPodcastsFeaturedMoreJsonAdapter(
        moshi)
    if (rawType == PodcastsFeaturedMore.Show::class.java) return KotshiPodcastsFeaturedMore_ShowJsonAdapter(
        moshi)
    if (rawType == PodcastsFeaturedMore.Show.Image::class.java) return KotshiPodcastsFeaturedMore_Show_ImageJsonAdapter()
    // Response of getRadioShowEpisodesAsync, with the same Card, AdParams, DfpTarget and Playback
    // nesting as the podcast episodes.
    if (rawType == RadioEpisodes::class.java) return KotshiRadioEpisodesJsonAdapter(moshi)
    if (rawType == RadioEpisodes.Card::class.java) return KotshiRadioEpisodes_CardJsonAdapter(moshi)
    if (rawType == RadioEpisodes.Card.AdParams::class.java) return KotshiRadioEpisodes_Card_AdParamsJsonAdapter(
        moshi)
    if (rawType == RadioEpisodes.Card.AdParams.DfpTarget::class.java) return KotshiRadioEpisodes_Card_AdParams_DfpTargetJsonAdapter()
    if (rawType == RadioEpisodes.Card.Playback::class.java) return KotshiRadioEpisodes_Card_PlaybackJsonAdapter()
    // Response of getFMRadioAsync, nested as Show and then Image, like the podcast featured page.
    if (rawType == RadioFeaturedMore::class.java) return KotshiRadioFeaturedMoreJsonAdapter(moshi)
    if (rawType == RadioFeaturedMore.Show::class.java) return KotshiRadioFeaturedMore_ShowJsonAdapter(
        moshi)
    if (rawType == RadioFeaturedMore.Show.Image::class.java) return KotshiRadioFeaturedMore_Show_ImageJsonAdapter()
    // Response of getRegionalScheduleAsync. Here Playback hangs directly off the top-level class,
    // while Guest sits under Show.
    if (rawType == RadioLiveSchedule::class.java) return KotshiRadioLiveScheduleJsonAdapter(moshi)
    if (rawType == RadioLiveSchedule.Playback::class.java) return KotshiRadioLiveSchedule_PlaybackJsonAdapter()
    if (rawType == RadioLiveSchedule.Show::class.java) return KotshiRadioLiveSchedule_ShowJsonAdapter(
        moshi)
    if (rawType == RadioLiveSchedule.Show.Guest::class.java) return KotshiRadioLiveSchedule_Show_GuestJsonAdapter()
    // Reached for every unlisted type, including String, Int and List. Moshi then tries its
    // remaining factories, and if none of them matches, the lookup fails with an
    // IllegalArgumentException.
    return null
  }
}
