/*
 * Builds and caches the media browse tree for a media browser service, keyed by parent id, with
 * each key holding the list of MetadataFields shown under it. loadChildren is the single entry
 * point: it matches the requested parentId against tab names, show lists and fixed ids, then
 * either answers at once from menuMetadataFields or launches a coroutine on serviceScope to fetch
 * data through NetworkDataRepository and the injected use cases. Fetched lists are written back
 * into the map, often with each item also stored under its own media id. getMediaIdMetadata can
 * then find those items later by scanning every cached list. Results return in two ways: directly
 * through result.sendResult, or by caching the list and calling notifyCallback with the id whose
 * children changed, so the next request for that id hits the cache checks at the top of each
 * builder. The map is a ConcurrentHashMap because coroutines launched in serviceScope write to it
 * while browse calls read it.
 */
package com.torlelor.android.plus.shared

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import androidx.media.MediaBrowserServiceCompat.Result
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.data.models.radio.RadioFeaturedMore
import com.torlelor.android.plus.shared.data.network.NetworkDataRepository
import com.torlelor.android.plus.shared.domain.usecase.AddMediaItemsUseCase
import com.torlelor.android.plus.shared.domain.usecase.GetFavoritesUseCase
import com.torlelor.android.plus.shared.domain.usecase.GetRecentlyPlayedUseCase
import com.torlelor.android.plus.shared.player.RadioSelectionPreferences
import com.torlelor.android.plus.shared.utils.FEATURED_LIST_SIZE
import com.torlelor.android.plus.shared.utils.NewsRoot
import com.torlelor.android.plus.shared.utils.PODCAST_SHOW
import com.torlelor.android.plus.shared.utils.PodcastRoot
import com.torlelor.android.plus.shared.utils.RADIO_SHOW
import com.torlelor.android.plus.shared.utils.RadioRegion
import com.torlelor.android.plus.shared.utils.RadioRoot
import com.torlelor.android.plus.shared.utils.TABS
import com.torlelor.android.plus.shared.utils.getEnumFromRegion
import com.torlelor.android.plus.shared.utils.loge
import com.torlelor.android.plus.shared.utils.logd
import com.torlelor.android.plus.shared.utils.logi
import com.torlelor.android.plus.shared.utils.logv
import com.torlelor.android.plus.shared.utils.logw
import com.torlelor.android.plus.shared.utils.toLocalUri
import com.torlelor.android.plus.shared.utils.toRecentlyPlayedDurationDisplayFormat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 *  This is the list of menu items and subMenu items for all
 *  the tabs in the app.
 *
 *  A map of all the media descriptions organized by parentId (the map keys),
 *
 *  menuMetadataFields[parentId] = List<MetadataFields>
 */

class MenuMap(
    val context: Context,
    private val serviceScope: CoroutineScope,
    private val radioStationPreferences: RadioSelectionPreferences,
) {
    /**
     * Simple class name, used as the log tag by the direct android.util.Log calls.
     */
    private val tag = this::class.java.simpleName

    /**
     * Every browse list lives here under its parent id ("/", tab names, section names, show ids
     * and single item ids), so this map is both the tree and the lookup cache for
     * getMediaIdMetadata.
     */
    private val menuMetadataFields = ConcurrentHashMap<String, List<MetadataFields>>()

    /**
     * Every network fetch in this class goes through this one repository instance.
     */
    private val repo = NetworkDataRepository()
    /**
     * The three use cases come from the global Koin container at construction, so Koin must
     * already be started before a MenuMap is created.
     */
    private val getFavoritesUseCase = KoinJavaComponent.getKoin().get<GetFavoritesUseCase>()
    private val getRecentlyPlayedUseCase = KoinJavaComponent.getKoin().get<GetRecentlyPlayedUseCase>()
    private val addMediaItemsUseCase = KoinJavaComponent.getKoin().get<AddMediaItemsUseCase>()

    /**
     * One builder is reused by every createErrorMediaItem call, which resets media id, title and
     * subtitle on it each time before building.
     */
    private val errorBuilder: MediaDescriptionCompat.Builder by lazy {
        MediaDescriptionCompat.Builder()
    }

    /**
     * Loaded on first use, so the string resource is read only when a list fetch actually fails.
     */
    private val listErrorMessage by lazy {
        context.getString(R.string.retry_list_error)
    }
    /**
     * Title for the error item sent when a detached id cannot be resolved to a show.
     */
    private val showErrorMessage by lazy {
        context.getString(R.string.retry_program_error)
    }

    /**
     *  Initialize the root menu content when creating the object.
     *
     *  the root is represented by the string "/" and
     *  has its children added to the map under its key,
     *
     *  menuMetadataFields["/"] = listOf(MetadataFields("Radio"),
     *                                   MetadataFields("Podcasts"),
     *                                   MetadataFields("News")).
     */
    init {
        // All three root entries are browsable and point back to "/" as parent; their mediaIdData
        // values equal the tab names that loadChildren later checks against TABS.
        val rootMetadata = mutableListOf<MetadataFields>().apply {
            MetadataFields(
                mediaIdData = "Radio",
                titleData = "Radio",
                iconUriData = context.toLocalUri(R.drawable.radio_icon),
                tabNameData = "Radio",
                parentKeyData = "/",
                flagData = MediaItem.FLAG_BROWSABLE,
            ).apply { add(this) }

            // Podcasts root entry, built the same way as Radio with its own icon.
            MetadataFields(
                mediaIdData = "Podcasts",
                titleData = "Podcasts",
                iconUriData = context.toLocalUri(R.drawable.podcast_icon),
                tabNameData = "Podcasts",
                parentKeyData = "/",
                flagData = MediaItem.FLAG_BROWSABLE,
            ).apply { add(this) }

            // News root entry; insertion order here fixes the order of the three tabs in the root
            // list.
            MetadataFields(
                mediaIdData = "News",
                titleData = "News",
                iconUriData = context.toLocalUri(R.drawable.news_icon),
                tabNameData = "News",
                parentKeyData = "/",
                flagData = MediaItem.FLAG_BROWSABLE,
            ).apply { add(this) }
        }

        // Only the root is filled eagerly; each tab's list is built lazily the first time that tab
        // is browsed.
        menuMetadataFields["/"] = rootMetadata
    }

    /**
     * Pure cache read: returns null for any id not yet loaded and never triggers a fetch.
     */
    operator fun get(mediaId: String) = menuMetadataFields[mediaId]

    /**
     * The first matching branch wins, so tab names are tested before show ids and fixed ids.
     * selectedTab is only used for the RECENTLY_PLAYED and FAVORITES lists, which are filtered per
     * tab. Anything else falls to the detached-item search at the end.
     */
    fun loadChildren(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        notifyCallback: (String) -> Unit,
        selectedTab: String,
    ) {
        // Names of every TABS entry, compared against parentId to tell if a tab root was opened.
        val tabsName: List<String> = TABS.entries.map { tab -> tab.name }

        when {
            // Tab roots may be served from cache or rebuilt, depending on isUpdateNeeded.
            parentId in tabsName -> {
                handleTabRoot(
                    parentId = parentId,
                    result = result,
                )
            } // TABS
            // Ids in RADIO_SHOW open the featured or more radio lists.
            parentId in RADIO_SHOW -> {
                buildFMRadioEpisodes(
                    parentId = parentId,
                    notifyCallback = notifyCallback,
                    result = result,
                )
            }
            // Ids in PODCAST_SHOW open the featured or more podcast lists.
            parentId in PODCAST_SHOW -> {
                buildFMPodcasts(
                    parentId = parentId,
                    result = result,
                )
            }
            // The recently played list is rebuilt from the use case on every request, never served
            // from the map.
            parentId == "RECENTLY_PLAYED" -> {
                buildRecentPlayed(
                    result = result,
                    selectedTab = selectedTab,
                )
            }
            // This branch answers only through notifyCallback once the regional list is cached;
            // result is not used here.
            parentId == "RADIO_ALL_STATIONS" -> {
                logi("$parentId Region selected from Radio root, fetching all")
                makeRegionalApiCalls(notifyCallback)
            } // API call for regional list
            parentId == "FAVORITES" -> {
                // Favorites are reloaded from the use case for the selected tab on each request.
                logd("$parentId Region selected from Radio root")
                loadFavoritesItems(
                    tabName = selectedTab,
                    result = result,
                )
            }
            else -> {
                // Any item not from root or tab menu is detached from the browse tree
                //     and is looked up among all cached menu items.

                val mediaIdMetadata: MetadataFields? = getMediaIdMetadata(parentId)

                // showEpisodeCategoryData decides below whether the item can be expanded into
                // episodes, so it is logged here for tracing.
                logd(
                    "$parentId is detached and deferred" + "\n" +
                            mediaIdMetadata?.showEpisodeCategoryData + " showName"
                )

                // Not cached anywhere, for example when an id is requested before the list holding
                // it was loaded.
                if (mediaIdMetadata == null) {
                    // the mediaId is not found in the menu map
                    logw("$parentId not found, not in media list")

                    // The error item goes back to the browser as a one-element list in place of
                    // real children.
                    result.sendResult(createErrorMediaItem(parentId, showErrorMessage))
                    return // stops execution and return the error result
                }

                // parentId is the single Leaf on the Menu tab
                if (mediaIdMetadata.flagData == MediaItem.FLAG_PLAYABLE) {
                    // A playable item is cached as a one-element list under its own id, then
                    // reported via notifyCallback, without sending any result.
                    logv("$parentId playing, " + mediaIdMetadata.titleData)
                    // Storing the item under its own key lets a later get(parentId) return it
                    // directly.
                    menuMetadataFields[parentId] = listOf(mediaIdMetadata)

                    // notifyCallback receives the same id that was just cached.
                    notifyCallback(parentId)
                    return
                }

                // A browsable item with no show or category name cannot be expanded, so it gets
                // the error item.
                when (val showName = mediaIdMetadata.showEpisodeCategoryData) {
                    null -> {
                        // give up, no clear match
                        logw("${mediaIdMetadata.mediaIdData} fell through menu tree search")
                        // Same error message as for an unknown id, so the browser cannot tell the
                        // two cases apart.
                        result.sendResult(createErrorMediaItem(parentId, showErrorMessage))
                    }
                    else -> {
                        // The tab the item was built for picks which API expands it into episodes.
                        logi("calling api for episodes of $showName")
                        // Only these three tab names are dispatched; the News call uses parentId
                        // alone, while Radio and Podcasts also pass showName.
                        when (mediaIdMetadata.tabNameData) {
                            "News" -> {
                                // News items are category paths, so parentId alone is enough for
                                // the stories request.
                                logd("calling News api")
                                // News stories are fetched by parentId, and their items are then
                                // cached under their own ids.
                                getNewsEpisodes(
                                    parentId = parentId,
                                    result = result,
                                    notifyCallback = notifyCallback,
                                )
                            }
                            "Radio" -> {
                                // Radio episodes are fetched by both the item id and its show
                                // name.
                                logd("calling Radio Show API for $showName")
                                // On success the episodes are cached and notifyCallback fires; on
                                // failure an error item is sent through result.
                                getRadioShows(
                                    parentId = parentId,
                                    showName = showName,
                                    result = result,
                                    notifyCallback = notifyCallback,
                                )
                            }
                            "Podcasts" -> {
                                // Podcast episodes are fetched by item id and show name, like
                                // radio.
                                logd("calling Podcast API")
                                // On success the episodes list is cached under parentId, but its
                                // items are not cached under their own ids.
                                getPodcastShowEpisodes(
                                    parentId = parentId,
                                    showName = showName,
                                    result = result,
                                    notifyCallback = notifyCallback,
                                )
                            }
                        }
                    } // show found
                }
            } // fetch MetaDataFields
        } // menu tree search
    } // parse parentId

    /**
     * Sends the cached tab list when it is still usable, otherwise rebuilds that tab through its
     * builder.
     */
    private fun handleTabRoot(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
    ) {
        // Verbose trace of each tab root request.
        logv("handle tab root $parentId")

        // isUpdateNeeded returns true when nothing is cached, so a tab opened for the first time
        // always takes the rebuild branch.
        when (isUpdateNeeded(parentId)) {
            false -> {
                // Read straight from the map; the non-null path of isUpdateNeeded guarantees the
                // key exists here.
                val cachedItems = menuMetadataFields[parentId]?.map {
                    it.toMediaItem()
                }?.toMutableList()

                // Answered synchronously, with no coroutine launched.
                result.sendResult(cachedItems)
                // Prevents falling into the rebuild branch after the cached answer is sent.
                return // return since there was no error
            }
            else -> {
                // Each builder fetches in a coroutine and sends the result itself.
                logd("fetching $parentId tab items")
                // Only the three tab names are rebuilt here; any other TABS name sends nothing
                // from this branch.
                when (parentId) {
                    "News" -> {
                        // Rebuilds the News tab from pinned, recent, favorite and category data.
                        buildNewsTabs(result)
                    }
                    "Radio" -> {
                        // Rebuilds the Radio tab, including the pinned live station.
                        buildRadioTabs(result)
                    }
                    "Podcasts" -> {
                        // Rebuilds the Podcasts tab from featured, more and pinned data.
                        buildPodcastTabs(result)
                    }
                }
            }
        }
    } // handled tab content request

    /**
     * check the menu and determine if the menu needs to be
     * rebuilt, the simple test is to see if the menu contains
     * the two generated lists FAVORITES and RECENTLY_PLAYED
     *
     * @param tabName
     */
    private fun isUpdateNeeded(tabName: String): Boolean {
        // The returns inside the inline also lambda return from isUpdateNeeded itself. Missing key
        // gives true; a list holding both RECENTLY_PLAYED and FAVORITES gives false; any other
        // list, empty or not, gives true. For example, a cached Radio list of [RADIO_PLAY_LIVE,
        // RADIO_ALL_STATIONS] gives true, so that tab is rebuilt on every visit.
        menuMetadataFields[tabName]
            ?.map { it.mediaIdData }
            ?.also { tabsName -> logd("parentID: $tabName, tabsName: $tabsName") }
            ?.also { tabsName ->
                when {
                    // An empty cached tab is treated the same as a missing one.
                    tabsName.isEmpty() -> return true
                    // The builders add these two entries only when the user has history and
                    // favorites for that tab, so the cache is reused only in that case.
                    tabsName.contains("RECENTLY_PLAYED")
                            && tabsName.contains("FAVORITES") -> return false
                    else -> return true
                }
            }

        // Reached only when the key is absent, because every path through the lambda returns.
        return true
    }

    /**
     * Build Radio root structure with API
     */
    private fun buildRadioTabs(result: Result<MutableList<MediaItem>>) {
        // The whole build runs in one coroutine and sends its result at the end.
        logv("building Radio tab content with API call")

        // Steps run in order inside one coroutine: featured and more are cached first, then each
        // RadioRoot section is appended, then the tab list is cached and sent.
        serviceScope.launch {
            // Entries are appended in RadioRoot.entries order, and that order becomes the display
            // order of the tab.
            val radioTabContent = mutableListOf<MetadataFields>()

            // Fills RADIO_FEATURED and RADIO_MORE before the loop, so getFMRadioRootMenu can copy
            // icons from those cached lists for sections whose names match those keys. A failed
            // fetch only logs, and the tab still builds with default art.
            repo.getFMRadioShowsData()?.let { radioShowList ->
                if (!radioShowList.shows.isNullOrEmpty()) {
                    // Fills the featured and more caches from the fetched shows.
                    setFeaturedAndMore(radioShowList)
                } else {
                    // Empty or null shows are only logged, and the tab still builds with default
                    // art.
                    loge("Error with API call for Featured and More radio")
                }
            }

            // Each section either adds one entry or is skipped; none adds more than one.
            for (section in RadioRoot.entries) {
                when (section) {
                    // Added only when the Radio favorites list is non-empty, with the favorite
                    // icon in place of the radio art.
                    RadioRoot.FAVORITES -> {
                        // if the favorites list isn't empty add a favorites item
                        getFavoritesUseCase("Radio").takeIf { it.isNotEmpty() }
                            ?.let {
                                // The section item is rebuilt with the favorite icon as both URI
                                // and bitmap.
                                buildRadioBrowsableItem(section).copy(
                                    iconUriData = context.toLocalUri(R.drawable.ic_favorite_unchecked),
                                    iconBitmapData = context.getDrawable(R.drawable.ic_favorite_unchecked)
                                        ?.toBitmap(),
                                )
                            }?.apply { radioTabContent.add(this) }
                    }
                    // Always present, using the national region's icon.
                    RadioRoot.RADIO_ALL_STATIONS -> {
                        // Gets the national region's icon resource as both URI and bitmap.
                        buildRadioBrowsableItem(section).copy(
                            iconUriData = context.toLocalUri(RadioRegion.NATIONAL.iconResource),
                            iconBitmapData = RadioRegion.NATIONAL.iconResource.getBitmapFromDrawable()
                        ).apply { radioTabContent.add(this) }
                    }
                    // Skipped when the region request or its mapping fails, since getPinnedStation
                    // then returns null.
                    RadioRoot.RADIO_PLAY_LIVE -> {
                        // The returned item keeps "Radio" as its parent key, so it is listed under
                        // this tab.
                        getPinnedStation()?.apply { radioTabContent.add(this) }
                    }
                    // Added only when the Radio recently played list is non-empty, which is one of
                    // the two entries isUpdateNeeded looks for.
                    RadioRoot.RECENTLY_PLAYED -> {
                        // if the recently play isn't empty add a RecentlyPlay item
                        getRecentlyPlayedUseCase("Radio").takeIf { it.isNotEmpty() }
                            ?.apply { radioTabContent.add(getFMRadioRootMenu(section)) }
                    }
                    else -> {
                        // Every other section gets the default radio item, with a cached icon if
                        // one is available.
                        radioTabContent.add(getFMRadioRootMenu(section))
                    }
                }
            }

            // Written before sending, so the next visit can be served from cache if isUpdateNeeded
            // allows it.
            menuMetadataFields["Radio"] = radioTabContent

            // Each cached MetadataFields is converted to a MediaItem to answer the browser.
            result.sendResult(radioTabContent.map { it.toMediaItem() }.toMutableList())
        }
    }

    /**
     * Pin the user selected Radio station for this category.
     * using the actual api call, at the given region.
     * Exception: if no selection was made the default is loaded.
     *
     */
    private suspend fun getPinnedStation(): MetadataFields? {
        // An empty stored region falls back to the national region's parameter.
        val region = radioStationPreferences.radioRegionParameter.run {
            if (isEmpty()) RadioRegion.NATIONAL.regionParam else this
        }
        // An unknown region string also maps to NATIONAL, so the icon and name always come from a
        // valid enum.
        val regionEnum = getEnumFromRegion(region) ?: RadioRegion.NATIONAL

        // One live schedule request for the chosen region; a null response skips to the final null
        // return.
        repo.getRegionRadioData(region)?.let { radioLiveSchedule ->
            Log.i(tag, "API fetching root radio tab pinned station $region")

            // The live item is relabeled as the pinned entry: fixed id RADIO_PLAY_LIVE, pinned
            // title, region name as subtitle, and "Radio" as parent so it sits in the Radio tab.
            val radioFields = radioLiveSchedule.menuFields(
                radioRegion = regionEnum,
                artUri = context.toLocalUri(regionEnum.iconResource),
            )?.copy( // indicate pinned station
                mediaIdData = "RADIO_PLAY_LIVE",
                titleData = RadioRoot.RADIO_PLAY_LIVE.title,
                subtitleData = regionEnum.regionName,
                parentKeyData = "Radio",
            )

            // A null from menuFields falls through to the error log and the null return.
            radioFields?.let {
                Log.d(tag, "returning pinned Radio tab station $region")
                // The copy stored under RADIO_PLAY_LIVE carries that key as its parent, while the
                // returned item keeps "Radio".
                val returnItem = it.copy(parentKeyData = "RADIO_PLAY_LIVE")
                // Caching the item under its own id lets browsing into RADIO_PLAY_LIVE, or a later
                // getMediaIdMetadata lookup, find it.
                menuMetadataFields[returnItem.mediaIdData] = listOf(returnItem)
                // Returns the "Radio" parented version for the tab list.
                return radioFields
            } ?: Log.e(tag, "Metadata error setting pinned Radio tab station")
        } ?: Log.e(tag, "error in API call for pinned Radio tab station")

        // Null tells buildRadioTabs to leave the pinned entry out.
        return null
    }

    /**
     * return a Menu from the radio enum or load the previous fetched
     * from a server call.
     */
    private fun getFMRadioRootMenu(section: RadioRoot): MetadataFields {
        // Starts from the default radio art for the section.
        var menuItem = makeRadioMetadata(section)

        // get the icon cached if it is available
        menuMetadataFields[section.name]?.firstOrNull()?.let {
            // Takes the icon of the first item cached under the section name. For example, once
            // RADIO_FEATURED is cached, a section with that name shows the first featured show's
            // art.
            menuItem = menuItem.copy(
                iconUriData = it.iconUriData,
                iconBitmapData = it.iconBitmapData,
            )
        }

        // Falls back to the default radio art when nothing is cached under the section name.
        return menuItem
    }

    /**
     * Make the browsable menu item based on tab menu data enum values
     */
    private fun makeRadioMetadata(section: RadioRoot): MetadataFields {
        // All fields derive from the RadioRoot entry, with the default radio art and "Radio" as
        // both tab and parent.
        return MetadataFields(
            mediaIdData = section.name,
            titleData = section.title,
            iconUriData = context.toLocalUri(R.drawable.radio_art),
            iconBitmapData = R.drawable.radio_art.getBitmapFromDrawable(),
            tabNameData = "Radio",
            parentKeyData = "Radio",
            flagData = MediaItem.FLAG_BROWSABLE,
        )
    }

    /**
     * Builds the same default radio item; the favorites and all stations sections override only
     * its icon.
     */
    private fun buildRadioBrowsableItem(section: RadioRoot): MetadataFields {
        // Media id and title come from the section, so the entry id equals the section name.
        return MetadataFields(
            mediaIdData = section.name,
            titleData = section.title,
            iconUriData = context.toLocalUri(R.drawable.radio_art),
            iconBitmapData = R.drawable.radio_art.getBitmapFromDrawable(),
            tabNameData = "Radio",
            parentKeyData = "Radio",
            flagData = MediaItem.FLAG_BROWSABLE,
        )
    }

    /**
     * Dropping the Radio key makes isUpdateNeeded return true next time, so the tab, and with it
     * the pinned station, is rebuilt for the new region.
     */
    fun radioPreferenceChange() {
        // clear the Radio Root
        menuMetadataFields.remove("Radio")
        // clear the pinned radio root station
        menuMetadataFields.remove("RADIO_PLAY_LIVE")
    }

    /**
     *  build the favorites list for the selected tab.
     *
     *  @param tabName Radio, News, Podcasts, etc
     *  @param result to fill when list is ready
     */
    private fun loadFavoritesItems(
        tabName: String,
        result: Result<MutableList<MediaItem>>,
    ) {
        // The use case is called inside the coroutine, so the result is always sent later, from
        // serviceScope.
        serviceScope.launch {
            getFavoritesUseCase(tabName).also { fields ->
                if (fields.isEmpty()) {
                    // The empty string overrides the default error subtitle, leaving the item with
                    // a title only.
                    val errorItem = createErrorMediaItem(
                        "FAVORITES",
                        context.getString(R.string.favorite_list_error),
                        "",
                    )

                    // return@launch leaves the coroutine right after the error is sent.
                    return@launch result.sendResult(errorItem)
                } else {
                    // Cached under the shared FAVORITES key, so this entry holds the last tab's
                    // favorites.
                    menuMetadataFields["FAVORITES"] = fields
                    logd("favorites for $tabName are: $fields")

                    // send media items to android
                    result.sendResult(fields.map { it.toMediaItem() }.toMutableList())
                }
            }
        }
    }

    /**
     * Fetch the live station of every region from the backend,
     * cache them under RADIO_ALL_STATIONS and notify the callback.
     * Regions that fail to load are logged and skipped.
     */
    private fun makeRegionalApiCalls(
        notifyCallback: (String) -> Unit,
    ) {
        // A non-empty cached list short-circuits the network calls. An empty cached list, which
        // happens when every region failed, falls through and fetches again.
        menuMetadataFields["RADIO_ALL_STATIONS"]?.also {
            if (it.isNotEmpty()) {
                // check is done, api result cached return
                notifyCallback("RADIO_ALL_STATIONS")
                return
            }
        }

        // Verbose trace of the regional fetch.
        logv("region API call to getLiveRadio RADIO_ALL_STATIONS")

        // Regions are fetched one after another in RadioRegion.entries order, so this list keeps
        // enum order.
        serviceScope.launch {
            // Only successfully mapped regions are added; failures leave gaps without stopping the
            // loop.
            val regionalResults = mutableListOf<MetadataFields>()

            // One request per region, so the number of network calls equals the number of
            // RadioRegion entries.
            for (selection in RadioRegion.entries) { // fetch each regions data
                // A null response logs the region name and moves on to the next region.
                repo.getRegionRadioData(selection.regionParam)?.let { radioLiveSchedule ->
                    radioLiveSchedule.menuFields(
                        selection,
                        artUri = context.toLocalUri(selection.iconResource),
                    )?.let { region ->
                        regionalResults.add(region)
                        // Each region is also cached as a one-item list under its enum name, with
                        // that name as parent, so browsing into a region finds its station.
                        menuMetadataFields[selection.name] = listOf(region.copy(
                            parentKeyData = selection.name,
                        ))
                    } ?: loge("error mapping fields of Radio API result for ${selection.regionName}")
                } ?: loge("error getting ${selection.regionName} from the network")
            }

            // Written even when empty, and notifyCallback always fires once the loop ends.
            menuMetadataFields["RADIO_ALL_STATIONS"] = regionalResults
            // Fires once at the end with the fixed id, never once per region.
            notifyCallback("RADIO_ALL_STATIONS")
        }
    }

    // END region station call

    private fun buildFMRadioEpisodes(
        parentId: String,
        notifyCallback: (String) -> Unit,
        result: Result<MutableList<MediaItem>>,
    ) {
        // The cache check uses RADIO_FEATURED for either show id, since both lists are written
        // together by setFeaturedAndMore.
        menuMetadataFields["RADIO_FEATURED"]?.also { list ->
            if (list.isNotEmpty()) {
                // Reads the list cached for the requested id itself.
                val returnList = menuMetadataFields[parentId]?.map { it.toMediaItem() }?.toMutableList()
                // Sent synchronously from the existing cache.
                result.sendResult(returnList)
                // Skips the network fetch below.
                return // return since there was no error
            }
        }

        // Verbose trace before the network fetch.
        logv("getting both featured and more radio stations, $parentId called")

        // On success this path reports only through notifyCallback; result is used only for the
        // three error cases.
        serviceScope.launch {
            // A null response goes to the outer run block and sends the error item.
            repo.getFMRadioShowsData()?.let { radioShowList ->
                radioShowList.shows?.let { shows ->
                    if (shows.isNotEmpty()) {
                        // Fills both caches before notifying, so the follow-up request is served
                        // by the cache check above.
                        setFeaturedAndMore(radioShowList)
                        // notify subscribers none empty list results
                        notifyCallback(parentId)
                    } else {
                        // Logs the empty shows list before the error item is sent.
                        loge("Error with API call for Featured and More radio")
                        // An empty shows list sends the list error item.
                        result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
                    }
                } ?: run {
                    // Logs the null shows list before the error item is sent.
                    loge("Error with API call for Featured and More radio")

                    // A null shows list sends the same list error item.
                    result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
                }
            } ?: run {
                // Logs the null network response before the error item is sent.
                loge("Error with API call for Featured and More radio")

                // A failed request sends the list error item too.
                result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
            }
        }
    }

    /**
     * Splits the fetched shows into a featured list and a more list. Null shows are dropped, and
     * shows that toFields maps to null are skipped, so each list can be shorter than its share.
     */
    private fun setFeaturedAndMore(radioShowList: RadioFeaturedMore) {
        // make the json result to a MetaDataFields one to one.

        radioShowList.shows?.filterNotNull()?.apply {
            // An empty list after filtering only logs an error and leaves both keys unchanged.
            if (isNotEmpty()) {
                // set the 'More' list
                when (size > FEATURED_LIST_SIZE) {
                    // Only the shows past FEATURED_LIST_SIZE become more items, flagged as not
                    // featured.
                    true -> {
                        // drop skips the shows already taken for the featured list.
                        menuMetadataFields["RADIO_MORE"] = drop(FEATURED_LIST_SIZE).mapNotNull { show ->
                            show.toFields(isFeatured = false)
                        }
                    }
                    else -> logw("Error not enough shows to set the More radio items menu")
                }

                // The featured list is always written, after the more list.
                menuMetadataFields["RADIO_FEATURED"] = take(FEATURED_LIST_SIZE).mapNotNull { show ->
                    show.toFields(isFeatured = true)
                }
            } else {
                // Logs the empty show list; both keys stay unchanged.
                loge("Error with API call for Featured and More radio")
            }
        } ?: loge("Error with API call for Featured and More radio")
    }

    /**
     * Cache first: a non-empty list under parentId is sent at once; otherwise episodes are
     * fetched, cached and announced through notifyCallback.
     */
    private fun getRadioShows(
        parentId: String,
        showName: String,
        result: Result<MutableList<MediaItem>>,
        notifyCallback: (String) -> Unit,
    ) {
        // An empty cached list counts as missing, so it triggers a refetch.
        if (menuMetadataFields[parentId] != null && menuMetadataFields[parentId]?.isNotEmpty() == true) {
            // Converts the cached episodes for the reply.
            val returnList = menuMetadataFields[parentId]?.map { it.toMediaItem() }?.toMutableList()

            // Sent synchronously from the cache.
            result.sendResult(returnList)
            // Skips the fetch below.
            return // return since there was no error
        }

        // The fetch runs in serviceScope, so this method returns before the episodes arrive.
        serviceScope.launch {
            // The episodes come back already mapped to MetadataFields for this parent and show.
            val episodes = repo.getRadioEpisodeFieldsData(parentId, showName)

            // Null means the request failed outright.
            if (episodes == null) {
                Log.e(tag, "Problem with $showName radio episodes")
                // A failed request sends the list error item.
                result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
                // Leaves the coroutine without caching anything.
                return@launch
            }
            // Empty and null get the same error item, and neither is cached, so the next request
            // retries.
            if (episodes.isEmpty()) {
                // set an error state for this tab category
                result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
                return@launch
            } else {
                // Inside apply, this refers to the episodes list.
                episodes.apply {
                    // Passes every episode to the use case before caching.
                    addMediaItemsUseCase(*toTypedArray())

                    // The full list goes under the show id, which the cache check above reads.
                    menuMetadataFields[parentId] = this

                    // Each episode is also cached under its own id, so selecting it later takes
                    // the playable leaf path in loadChildren.
                    for (item in this) {
                        menuMetadataFields[item.mediaIdData] = listOf(item)
                    }
                }

                // update the tab
                notifyCallback(parentId)
            }
        }
    }

    /**
     * Same icon reuse as getFMRadioRootMenu: the default podcast item takes the icon of the first
     * item cached under the section name.
     */
    private fun getPodcastFMItem(section: PodcastRoot): MetadataFields {
        // Starts from the default podcast art for the section.
        var menuItem = buildPodcastBrowsableItem(section)

        // get the icon cached if it is available
        menuMetadataFields[section.name]?.firstOrNull()?.let {
            // Copies both icon URI and bitmap from the cached item.
            menuItem = menuItem.copy(
                iconUriData = it.iconUriData,
                iconBitmapData = it.iconBitmapData,
            )
        }

        // Falls back to the default podcast art when nothing is cached under the section name.
        return menuItem
    }

    /**
     * Make the browsable menu item based on tab menu data enum values
     */
    private fun buildPodcastBrowsableItem(section: PodcastRoot): MetadataFields {
        // Every field derives from the PodcastRoot entry, with "Podcasts" as both tab and parent.
        return MetadataFields(
            mediaIdData = section.name,
            titleData = section.title,
            iconUriData = context.toLocalUri(R.drawable.podcast_art),
            iconBitmapData = R.drawable.podcast_art.getBitmapFromDrawable(),
            tabNameData = "Podcasts",
            parentKeyData = "Podcasts",
            flagData = MediaItem.FLAG_BROWSABLE,
        )
    }

    /**
     * Build the Podcasts Root Content with API
     */
    private fun buildPodcastTabs(result: Result<MutableList<MediaItem>>) {
        // The whole build runs in one coroutine and sends its result at the end.
        logi("build podcast root")

        // Featured and more podcasts are cached first, then each PodcastRoot section is appended
        // in enum order, then the tab is cached and sent. No error item is sent here, so a failed
        // build can answer with an empty list.
        serviceScope.launch {
            // Holds the entries for this tab in PodcastRoot order.
            val podcastTabContent = mutableListOf<MetadataFields>()

            // A null response or an empty list only logs, and the sections are still built with
            // default art.
            repo.getFMPodcastData()?.let { podcasts ->
                if (podcasts.isNotEmpty()) {
                    // The first FEATURED_LIST_SIZE podcasts become the featured list and are
                    // passed to addMediaItemsUseCase.
                    podcasts.take(FEATURED_LIST_SIZE).map { it.toFields(isFeatured = true) }.also {
                        // Passes every featured podcast to the use case before caching.
                        addMediaItemsUseCase(*it.toTypedArray())
                        // Cached before the section loop, so getPodcastFMItem can copy icons from
                        // this list for a section with the same name.
                        menuMetadataFields["PODCASTS_FEATURED"] = it
                    }

                    // PODCASTS_MORE is written only when there are more podcasts than
                    // FEATURED_LIST_SIZE; otherwise it keeps any earlier value.
                    if (podcasts.size > FEATURED_LIST_SIZE) {
                        // drop skips the podcasts already taken as featured; the rest are marked
                        // not featured.
                        podcasts.drop(FEATURED_LIST_SIZE).map { it.toFields(isFeatured = false) }.also {
                            // Passes every more podcast to the use case too.
                            addMediaItemsUseCase(*it.toTypedArray())
                            // Cached under the more key for the PODCASTS_MORE section.
                            menuMetadataFields["PODCASTS_MORE"] = it
                        }
                    }
                } else loge("Error with API call for Featured and More podcasts")
            } ?: loge("Error with API call for Featured and More podcasts")

            // Each section adds at most one entry, in PodcastRoot.entries order.
            for (section in PodcastRoot.entries) {
                when (section) {
                    // The pinned podcast comes ready-made from the repository and is left out if
                    // the request fails.
                    PodcastRoot.PODCASTS_LIVE -> {
                        // A null from the repository falls through to the warning.
                        repo.getPinnedPodcast()?.let { pinnedPodcast ->
                            logv("setting podcast root with PINNED item")
                            // The pinned item is used as returned, with no relabeling.
                            podcastTabContent.add(pinnedPodcast)

                            // The pinned item also goes through addMediaItemsUseCase.
                            addMediaItemsUseCase(pinnedPodcast)
                        } ?: logw("error creating pinned item on podcast tab")
                    }
                    // Added only when Podcasts favorites exist, with the favorite icon in place of
                    // the podcast art.
                    PodcastRoot.FAVORITES -> {
                        // if the favorites list isn't empty add a favorites item
                        getFavoritesUseCase("Podcasts").takeIf { it.isNotEmpty() }
                            ?.let {
                                // The section item is rebuilt with the favorite icon as both URI
                                // and bitmap.
                                buildPodcastBrowsableItem(section).copy(
                                    iconUriData = context.toLocalUri(R.drawable.ic_favorite_unchecked),
                                    iconBitmapData = context.getDrawable(R.drawable.ic_favorite_unchecked)
                                        ?.toBitmap(),
                                )
                            }?.apply { podcastTabContent.add(this) }
                    }
                    // Added only when Podcasts history exists; this entry always uses the default
                    // podcast art.
                    PodcastRoot.RECENTLY_PLAYED -> {
                        // if the recently play isn't empty add a RecentlyPlay item
                        getRecentlyPlayedUseCase("Podcasts").takeIf { it.isNotEmpty() }
                            ?.also { podcastTabContent.add(buildPodcastBrowsableItem(section)) }
                    }
                    else -> {
                        // Every other section gets the default podcast item, with a cached icon if
                        // one is available.
                        podcastTabContent.add(getPodcastFMItem(section))
                    }
                }
            }

            // Written before sending, so isUpdateNeeded can judge this list on the next visit.
            menuMetadataFields["Podcasts"] = podcastTabContent
            // send media items to android
            result.sendResult(podcastTabContent.map { it.toMediaItem() }.toMutableList())
        }
    }

    /**
     * Build the Recently Played List for the
     * given selected tab.
     *
     * @param result to be filled when list is ready
     */
    private fun buildRecentPlayed(
        result: Result<MutableList<MediaItem>>,
        selectedTab: String,
    ) {
        // The list is read fresh from the use case on every call, filtered by the selected tab.
        serviceScope.launch {
            // Each item's subtitle becomes "position / duration", both formatted by
            // toRecentlyPlayedDurationDisplayFormat.
            val recentPlayedList = getRecentlyPlayedUseCase(selectedTab).map {
                // replace the subtitle with the recently played playback duration
                // of this item
                it.copy(
                    subtitleData = it.startPosition.toRecentlyPlayedDurationDisplayFormat() +
                            " / " + it.durationData.toRecentlyPlayedDurationDisplayFormat(),
                )
            }

            // No history for this tab sends an error item with an empty subtitle.
            if (recentPlayedList.isEmpty()) {
                // The empty subtitle overrides the default error subtitle.
                val errorItem = createErrorMediaItem(
                    "RECENTLY_PLAYED",
                    context.getString(R.string.recent_played_list_error),
                    "",
                )

                // Nothing is cached on this path.
                result.sendResult(errorItem)
                // Leaves the coroutine after the error item is sent.
                return@launch
            }

            // Each item is cached under its own id, so selecting it takes the playable leaf path
            // in loadChildren.
            for (item in recentPlayedList) {
                menuMetadataFields[item.mediaIdData] = listOf(item)
            }

            // The whole list goes under RECENTLY_PLAYED, which is shared by every tab.
            menuMetadataFields["RECENTLY_PLAYED"] = recentPlayedList

            // send media items to android
            result.sendResult(recentPlayedList.map { it.toMediaItem() }.toMutableList())
        }
    }

    /**
     * A non-empty cached list for parentId is sent at once. Otherwise both podcast lists are
     * fetched and cached, and the reply is read back from the map by parentId.
     */
    private fun buildFMPodcasts(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
    ) {
        // if there is no list cached go fetch

        menuMetadataFields[parentId]?.also { list ->
            if (list.isNotEmpty()) {
                // Converts the cached list for the reply.
                val returnList = menuMetadataFields[parentId]?.map { it.toMediaItem() }?.toMutableList()

                // Sent synchronously from the cache.
                result.sendResult(returnList)
                // Skips the fetch below.
                return // returns since there was no error
            }
        }

        // Unlike the radio lists, this path answers through result after fetching, without
        // notifyCallback.
        serviceScope.launch {
            // The same podcast fetch fills both the featured and more keys.
            val podcastList = repo.getFMPodcastData()

            // Null and empty both send the list error item, and nothing is cached.
            if (podcastList.isNullOrEmpty()) {
                // Logs the failed fetch before the error item.
                loge("Error fetching featured and more podcasts")
                // Sends the list error item for the requested id.
                result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
                // Leaves the coroutine without caching anything.
                return@launch
            } else {
                // Same featured and more split as buildPodcastTabs, writing the same keys.
                podcastList.take(FEATURED_LIST_SIZE).map { it.toFields(isFeatured = true) }.also {
                    // Passes every featured podcast to the use case.
                    addMediaItemsUseCase(*it.toTypedArray())
                    // Caches the featured podcasts under their key.
                    menuMetadataFields["PODCASTS_FEATURED"] = it
                }

                // PODCASTS_MORE is written only when there are more podcasts than
                // FEATURED_LIST_SIZE.
                if (podcastList.size > FEATURED_LIST_SIZE) {
                    // drop skips the podcasts taken as featured.
                    podcastList.drop(FEATURED_LIST_SIZE).map { it.toFields(isFeatured = false) }.also {
                        // Passes every more podcast to the use case.
                        addMediaItemsUseCase(*it.toTypedArray())
                        // Caches the remaining podcasts under the more key.
                        menuMetadataFields["PODCASTS_MORE"] = it
                    }
                }
            }
            // Read back from the map by parentId after both lists are written.
            result.sendResult(menuMetadataFields[parentId]?.map { it.toMediaItem() }?.toMutableList())
        }
    }

    /**
     * Does nothing if the Podcasts tab is not cached. Otherwise it swaps the featured and more
     * entries' icons for those of the first cached podcast in each list, stores the new tab list
     * and fires notifyCallback with "Podcasts".
     */
    private fun updatePodcastTabIcons(notifyCallback: (String) -> Unit) {
        // The edited copy replaces the cached tab list only at the end.
        menuMetadataFields["Podcasts"]?.also { podcastRoot ->
            val updatedRoot = podcastRoot.toMutableList()

            // replace the placeholder with the featured logo
            podcastRoot.find { it.titleData == PodcastRoot.PODCASTS_FEATURED.title }?.also { fields ->
                val indx = podcastRoot.indexOf(fields)

                // first feature item in the podcast list
                menuMetadataFields["PODCASTS_FEATURED"]?.also {
                    // The first featured podcast supplies the new icon.
                    val featured = it[0]

                    // Only the icon fields change; id, title and parent stay as they were.
                    updatedRoot[indx] = podcastRoot[indx].copy(
                        iconUriData = featured.iconUriData,
                        iconBitmapData = featured.iconBitmapData,
                    )
                }
            }

            podcastRoot.find { it.titleData == PodcastRoot.PODCASTS_MORE.title }?.also { fields ->
                val indx = podcastRoot.indexOf(fields)

                // first 'more' podcast feature item
                menuMetadataFields["PODCASTS_MORE"]?.also {
                    // The first more podcast supplies the icon for the more entry.
                    val more = it[0]

                    // Same icon-only copy for the more entry.
                    updatedRoot[indx] = podcastRoot[indx].copy(
                        iconUriData = more.iconUriData,
                        iconBitmapData = more.iconBitmapData,
                    )
                }
            }

            // Stored before notifying, so the refreshed tab can be served from cache.
            menuMetadataFields["Podcasts"] = updatedRoot
            // Notifies with the tab id itself, not a section id.
            notifyCallback("Podcasts")
        }
    }

    /**
     * Episode called from podcast root list item selected
     *
     * @param parentId
     * @param showName
     * @param result
     * @param notifyCallback
     */
    private fun getPodcastShowEpisodes(
        parentId: String,
        showName: String,
        result: Result<MutableList<MediaItem>>,
        notifyCallback: (String) -> Unit,
    ) {
        // An empty cached list counts as missing and triggers a refetch.
        if (menuMetadataFields[parentId] != null && menuMetadataFields[parentId]?.isNotEmpty() == true) {
            // Converts the cached episodes for the reply.
            val returnList = menuMetadataFields[parentId]?.map { it.toMediaItem() }?.toMutableList()

            // Sent synchronously from the cache.
            result.sendResult(returnList)
            // Skips the fetch below.
            return // return since there was no error
        }

        // The fetch runs in serviceScope, so this method returns before the episodes arrive.
        serviceScope.launch {
            // podcast episodes not in the menu map, fetch from API
            val episodes = repo.getPodcastEpisodesData(parentId, showName)

            // Null and empty both send the list error item, and nothing is cached.
            if (episodes.isNullOrEmpty()) {
                // Logs the failed fetch with the show name.
                loge("Problem with $showName podcast episodes")

                // Sends the list error item for the requested id.
                result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
            } else {
                // no errors fetching episodes, populate and fire callback

                menuMetadataFields[parentId] = episodes
                // The episodes are passed to addMediaItemsUseCase after caching under parentId.
                addMediaItemsUseCase(*episodes.toTypedArray())

                // update the tab
                notifyCallback(parentId)
            }
        }
    }

    /**
     * Make the browsable menu item based on tab menu data enum values
     */
    private fun buildNewsBrowsableItem(section: NewsRoot): MetadataFields {
        // Every field derives from the NewsRoot entry, with the news art and "News" as both tab
        // and parent.
        return MetadataFields(
            mediaIdData = section.name,
            titleData = section.title,
            iconUriData = context.toLocalUri(R.drawable.news_art),
            iconBitmapData = R.drawable.news_art.getBitmapFromDrawable(),
            tabNameData = "News",
            parentKeyData = "News",
            flagData = MediaItem.FLAG_BROWSABLE,
        )
    }

    /**
     * Build the News root Content
     * (Pinned, Recently Played, Favorites items)
     * requires the categories api call
     *
     * @param result
     */
    private fun buildNewsTabs(result: Result<MutableList<MediaItem>>) {
        // The whole build runs in one coroutine and sends its result at the end.
        logv("build news root")

        // Entries are added in a fixed order: pinned story, recently played, favorites, then up to
        // ten categories and an optional More entry.
        val newsTabContents = mutableListOf<MetadataFields>()

        // The tab is built in serviceScope, so this method returns before it is sent.
        serviceScope.launch {
            // A pinned story that fails to load is only logged, and the tab continues without it.
            repo.getNewsPinnedData().let {
                it?.also {
                    // Pinned Item added as first item.
                    newsTabContents.add(it)
                    // The pinned story also goes through addMediaItemsUseCase.
                    addMediaItemsUseCase(it)
                } ?: loge("Error getting Pinned news")
            }

            // Added only when News history exists.
            if (getRecentlyPlayedUseCase("News").isNotEmpty()) {
                newsTabContents.add(buildNewsBrowsableItem(NewsRoot.RECENTLY_PLAYED))
            }

            // Added only when News favorites exist, using the favorite icon.
            if (getFavoritesUseCase("News").isNotEmpty()) {
                newsTabContents.add(buildNewsBrowsableItem(NewsRoot.FAVORITES).copy(
                    iconUriData = context.toLocalUri(R.drawable.ic_favorite_unchecked),
                    iconBitmapData = context.getDrawable(R.drawable.ic_favorite_unchecked)
                        ?.toBitmap(),
                ))
            }

            // Add News Home item
            val newsHome = repo.getNewsHomeData()
            // Home stories are cached as a list and each under its own id, so opening a story
            // takes the playable leaf path in loadChildren.
            if (!newsHome.isNullOrEmpty()) {
                // Passes every home story to the use case.
                addMediaItemsUseCase(*newsHome.toTypedArray())

                // Cached under NEWS_HOME for the News Home entry added below.
                menuMetadataFields["NEWS_HOME"] = newsHome

                // handles the details view
                newsHome.forEach { newsItem ->
                    menuMetadataFields[newsItem.mediaIdData] = listOf(newsItem)
                }
            } else {
                // A missing home list only logs; the categories still decide whether the tab
                // loads.
                logw("Error getting NewsHome")
            }

            // Tab Items sourced from api call results

            val moreList = mutableListOf<MetadataFields>()

            // The same art URI and bitmap serve as defaults for categories and for the added Home
            // and More entries.
            val newsArtUri = context.toLocalUri(R.drawable.news_art)
            // Bitmap form of the same news art.
            val newsArtBitmap = R.drawable.news_art.getBitmapFromDrawable()

            // Categories are fetched with the default art passed in.
            repo.getNewsCategoriesData(
                newsArtUri,
                newsArtBitmap,
            ).let { newsCategories ->
                val categoryResults = newsCategories?.toMutableList() ?: mutableListOf()

                // No categories: the tab fails only when the home stories are also missing and
                // nothing was added to newsTabContents.
                if (categoryResults.isEmpty()) { // nothing loaded

                    // check to see if there is any news to continue populating the page
                    //     if not set an error state for this tab category
                    if ((newsHome.isNullOrEmpty() && newsTabContents.isEmpty())) {
                        // Sends the list error item for the whole News tab.
                        result.sendResult(createErrorMediaItem("News", listErrorMessage))

                        Log.e(tag, "Error loading the News Tab Categories")
                        // Returning here keeps the partial, empty tab from being sent after the
                        // error item.
                        return@launch // !important stops the function here
                    } else {
                        // The tab is still sent with whatever was added above. The News key is not
                        // written on this path, so the next visit rebuilds it.
                        Log.w(tag, "Error with the News Tab Categories, but loading other results")
                    }
                } else { // the lists populate, split and add Home category and News Items
                    // The categories go to addMediaItemsUseCase before the News Home entry is
                    // inserted, so that entry is not passed to it.
                    addMediaItemsUseCase(*categoryResults.toTypedArray())

                    // News Home is put first among the categories only when home stories loaded.
                    if (!newsHome.isNullOrEmpty()) {
                        // Index 0 puts News Home ahead of every fetched category.
                        categoryResults.add(
                            // add 'News Home' section for viewing all the news stories.
                            0,
                            MetadataFields.getNewsHome(
                                newsArtUri,
                                newsArtBitmap,
                            ),
                        )
                    }

                    // Only ten categories fit on the tab. For example, 14 fetched categories plus
                    // News Home make 15: the first 10 go to the tab followed by a More entry, and
                    // the last 5 go to NEWS_MORE.
                    if (categoryResults.size > 10) {
                        // The first ten categories go on the tab.
                        newsTabContents.addAll(categoryResults.take(10))
                        // The More entry goes after the ten categories.
                        newsTabContents.add( // add 'More' section for viewing the remaining categories.
                            MetadataFields.getMoreNews(
                                newsArtUri,
                                newsArtBitmap,
                            ),
                        )
                        // The rest are kept for the More list.
                        moreList.addAll(categoryResults.drop(10))

                        // Logs how many categories were moved to the More list.
                        Log.d(tag, "size of moreList is ${moreList.size}")

                        // Cached so the More entry can be browsed.
                        menuMetadataFields["NEWS_MORE"] = moreList

                        // The tab is cached only in this branch and the next, never when
                        // categories are empty.
                        menuMetadataFields["News"] = newsTabContents
                    } else {
                        // Ten or fewer categories all go on the tab, with no More entry.
                        newsTabContents.addAll(categoryResults)

                        // Caches the tab list for the next visit.
                        menuMetadataFields["News"] = newsTabContents
                        // Logs the size of the finished tab.
                        Log.d(tag, "size of fieldsList is ${newsTabContents.size}")
                    }
                }
            }

            // send the News Root items to Android
            result.sendResult(newsTabContents.map { it.toMediaItem() }.toMutableList())
        }
    }

    /**
     * this handles the request for a news story
     * as well as to check for errors in fetching the News episode.
     *
     * @param parentId
     * @param result
     * @param notifyCallback
     */
    private fun getNewsEpisodes(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        notifyCallback: (String) -> Unit,
    ) {
        // A non-empty cached list for this category is sent at once.
        menuMetadataFields[parentId]?.also {
            // An empty cached list falls through to the fetch.
            if (it.isNotEmpty()) {
                // Converts the cached stories for the reply.
                val returnList = menuMetadataFields[parentId]?.map { field -> field.toMediaItem() }?.toMutableList()

                // Sent synchronously from the cache.
                result.sendResult(returnList)
                // Skips the fetch below.
                return
            }
        }

        // Verbose trace of the category fetch.
        Log.v(tag, "call API news category with path $parentId")
        // everything else is standard API category fetch

        serviceScope.launch {
            // parentId is used as the category path for the stories request.
            repo.getNewsStoriesData(parentId)?.apply {
                // Only a non-empty list is cached and announced; null and empty both reach the
                // error item below.
                if (isNotEmpty()) {
                    // The stories list goes under the category id.
                    menuMetadataFields[parentId] = this

                    // Each story is cached under its own id, so opening it takes the playable leaf
                    // path in loadChildren.
                    for (item in this) {
                        menuMetadataFields[item.mediaIdData] = listOf(item)
                    }

                    // Notifies with the category id whose list was cached.
                    notifyCallback(parentId)
                    // Skips the error item after a successful load.
                    return@launch
                }
            }
            // Reached when the stories request is null or empty.
            result.sendResult(createErrorMediaItem(parentId, listErrorMessage))
        }
    }

    /**
     * Builds a one-element browsable list that stands in for a list that failed to load. Its media
     * id is "error_media_id_" plus the given id, so "News" becomes "error_media_id_News".
     */
    private fun createErrorMediaItem(
        mediaId: String,
        errorMessage: String,
        subtitle: String = context.getString(R.string.error_subtitle),
    ): MutableList<MediaItem> {
        // The shared builder is reset on every call, so no field carries over from an earlier
        // error.
        errorBuilder.setMediaId("error_media_id_$mediaId")
        // The error message becomes the item's title.
        errorBuilder.setTitle(errorMessage) // set error message as item name
        // Callers pass "" to show no subtitle; the default is the error_subtitle string.
        errorBuilder.setSubtitle(subtitle)

        // Flagged browsable rather than playable.
        return mutableListOf(
            MediaItem(
                errorBuilder.build(),
                MediaItem.FLAG_BROWSABLE,
            )
        )
    }

    /**
     * search through menu items and return
     * the MetadataFields whose mediaId matches itemId.
     *
     * @param itemId
     * @return
     */
    fun getMediaIdMetadata(itemId: String): MetadataFields? =
        menuMetadataFields.values.flatten().firstOrNull { it.mediaIdData == itemId }

    /**
     * Set the last item selected from the
     * tab menu.
     *
     * @param item
     */
    fun setLastPlayedItem(item: List<MetadataFields>) {
        // Each call replaces the previous list.
        menuMetadataFields["LAST_PLAYED"] = item
    }
}
