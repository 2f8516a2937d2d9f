/*
 * Drives the car-facing media browser service end to end under Robolectric. Each test starts the
 * service with an empty database and connects a MediaBrowserCompat to it. Browsing happens through
 * subscriptions (load), and playback through a MediaControllerCompat on the browser's session
 * token. Results are read from session state, notifications, shared preferences, the database and
 * log output. A content API server started once per run feeds the lists. Helpers in the companion
 * are static so that other tests can reuse the same start-up path.
 */
package com.torlelor.android.plus.shared

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import com.squareup.picasso.PicassoProvider
import com.torlelor.android.plus.shared.data.IconArtProvider
import com.torlelor.android.plus.shared.data.database.DatabaseProvider
import com.torlelor.android.plus.shared.domain.repository.MediaRepository
import java.time.Duration
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.contentapi.ContentApiServer
import stubs.mediasession.ShadowMediaSessionService

/** One content API stand-in for the whole run, since the app's API client is built once. */
private val server: ContentApiServer by lazy {
    // The system property must be set before the app's API client reads it, so the property is set
    // as soon as the server starts.
    ContentApiServer.start().also { System.setProperty("content.api.url", it.baseUrl()) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMediaSessionService.Session::class, ShadowMediaSessionService.Controller::class,
    ShadowMediaSessionService.Controls::class])
class BloombergMediaBrowserServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: BloombergMediaBrowserService
    private lateinit var browser: MediaBrowserCompat
    /**
     * The controller is lazy because the session token exists only once connect() has run.
     */
    private val controller by lazy { MediaControllerCompat(app, browser.sessionToken) }

    /** Starts the service and connects to it as a car's media browser does. */
    @Before
    fun connect() {
        // This call only forces the lazy server to start, so the property is in place before the
        // service is created.
        server.baseUrl()
        service = startService(app)
        browser = connectBrowser(app)
    }

    /** Ends the service, and with it the background work it started. */
    @After
    fun destroy() = service.onDestroy()

    companion object {
        /** Starts the service as Android does for a car's media browser, with the manifest's providers and an empty database. */
        @JvmStatic
        fun startService(app: Application): BloombergMediaBrowserService {
            // Android creates the manifest's providers when the process starts.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            Robolectric.setupContentProvider(IconArtProvider::class.java)
            // Room refuses database work on the main thread, so the tables are cleared on a
            // separate thread and joined.
            thread { DatabaseProvider.database(app).clearAllTables() }.join()
            val service = Robolectric.buildService(BloombergMediaBrowserService::class.java).create().get()
            // Registering the binder makes the browser's bindService resolve to this very service
            // instance.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BloombergMediaBrowserService::class.java),
                service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
            // Mapping the test's uid to the app package lets the service's check of the calling
            // package succeed.
            shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
            return service
        }

        /** Connects to the started service as a car's media browser does. */
        @JvmStatic
        fun connectBrowser(app: Application): MediaBrowserCompat {
            val browser = MediaBrowserCompat(app, ComponentName(app, BloombergMediaBrowserService::class.java),
                MediaBrowserCompat.ConnectionCallback(), null)
            browser.connect()
            // connect() completes asynchronously on the main looper, so the helper waits until it
            // is connected.
            await { browser.isConnected }
            return browser
        }

        private fun await(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                // Unlike the Java helper, this one fails the test with "timed out" after 10 s of
                // real time instead of returning false.
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }

        /** Subscribes as the car's browser does and returns the first list the service sends. */
        @JvmStatic
        fun load(browser: MediaBrowserCompat, parentId: String): List<MediaItem> {
            var children: List<MediaItem>? = null
            browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, items: List<MediaItem>) {
                    // Only the first list is kept, because the service may send the same parent
                    // again after later changes.
                    if (children == null) children = items
                }
            })
            await { children != null }
            // Unsubscribing stops further updates for this parent from reaching the finished
            // callback.
            browser.unsubscribe(parentId)
            return children!!
        }
    }

    /** Lets the player's and the service's clocks run for the given time. */
    private fun run(millis: Long) {
        // The time is run in 100 ms steps, so run(500) advances the looper five times and anything
        // under 100 runs nothing.
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun load(parentId: String) = load(browser, parentId)

    private fun <T> database(block: suspend MediaRepository.() -> T): T {
        var value: T? = null
        // The repository is suspend-based and must stay off the main thread, so the block runs in
        // runBlocking on a separate thread. The join makes its result visible here.
        thread { value = runBlocking { KoinJavaComponent.getKoin().get<MediaRepository>().block() } }.join()
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * The first featured radio show's episodes, newest first: index 0 is episode 2 and index 1 is
     * episode 1.
     */
    private fun radioEpisodes() = load(load("RADIO_FEATURED")[0].mediaId!!)

    private fun titles(items: List<MediaItem>) = items.map { it.description.title.toString() }

    @Test
    fun rootListsTheTabs() {
        assertEquals(listOf("Radio", "Podcasts", "News"), load("/").map { it.mediaId })
    }

    @Test
    fun radioTabListsLiveStationsShowsAndEpisodes() {
        val radio = load("Radio")
        assertEquals(listOf("RADIO_PLAY_LIVE", "RADIO_ALL_STATIONS", "RADIO_FEATURED", "RADIO_MORE"),
            radio.map { it.mediaId })
        // The live entry's subtitle names the selected region, which starts as National.
        assertEquals("National", radio[0].description.subtitle)
        assertEquals(listOf("National", "New York", "Boston", "Washington DC"), titles(load("RADIO_ALL_STATIONS")))
        val featured = load("RADIO_FEATURED")
        assertEquals(listOf("Morning Desk", "Market Hour", "The Long View", "Tech Notes"), titles(featured))
        assertEquals(listOf("Weekend Review"), titles(load("RADIO_MORE")))
        assertEquals(listOf("Morning Desk, episode 2", "Morning Desk, episode 1"), titles(load(featured[0].mediaId!!)))
    }

    @Test
    fun podcastsTabListsPinnedFeaturedMoreAndEpisodes() {
        val podcasts = load("Podcasts")
        assertEquals("Field Notes", podcasts[0].description.title)
        // The pinned podcast's subtitle combines its list and its category.
        assertEquals("Featured — Science", podcasts[0].description.subtitle)
        assertEquals(listOf("PODCASTS_FEATURED", "PODCASTS_MORE"), podcasts.drop(1).map { it.mediaId })
        val featured = load("PODCASTS_FEATURED")
        assertEquals(4, featured.size)
        assertEquals(listOf("Deep Dive"), titles(load("PODCASTS_MORE")))
        assertEquals(listOf("Open Ledger: part 2", "Open Ledger: part 1"), titles(load(featured[0].mediaId!!)))
    }

    @Test
    fun podcastListsLoadBeforeTheirTab() {
        // The More list loads even when the Podcasts tab itself was never browsed first.
        assertEquals(listOf("Deep Dive"), titles(load("PODCASTS_MORE")))
    }

    @Test
    fun newsTabListsPinnedHomeCategoriesAndStories() {
        val news = load("News")
        assertEquals("PINNED-1", news[0].mediaId)
        assertEquals(listOf("NEWS_HOME", "NEWS_MORE"), listOf(news[1].mediaId, news.last().mediaId))
        assertEquals(listOf("Economy", "Markets"), titles(news.subList(2, 4)))
        // Twelve entries in all: pinned, home, the categories and the More entry.
        assertEquals(12, news.size)
        assertEquals(listOf("Retail", "Culture"), titles(load("NEWS_MORE")).takeLast(2))
        assertEquals(listOf("HOME-1", "HOME-2", "HOME-3"), load("NEWS_HOME").map { it.mediaId })
        assertEquals(listOf("ECONOMY-1", "ECONOMY-2"), load(news[2].mediaId!!).map { it.mediaId })
    }

    @Test
    fun recentlyPlayedAndFavouritesComeFromTheDatabase() {
        val episodes = radioEpisodes()
        database {
            // The first episode here is "episode 2", so it becomes the recently played item, while
            // "episode 1" becomes the favourite.
            val first = getMediaItemById(episodes[0].mediaId!!)!!
            // Stored as the app saves played progress: the item's row and the LAST_PLAYED row.
            upsertLastPlayedMediaItem(first, 12_000)
            updateMediaItemProgress(first, 12_000)
            addFavoriteMediaItemById(episodes[1].mediaId!!)
        }
        assertEquals(listOf("RECENTLY_PLAYED", "FAVORITES"), load("Radio").map { it.mediaId }.takeLast(2))
        val recent = load("RECENTLY_PLAYED")
        assertEquals(listOf("Morning Desk, episode 2"), titles(recent))
        // 12 000 ms of progress in a 40 s episode reads as 00:12 / 00:40.
        assertEquals("00:12 / 00:40", recent[0].description.subtitle)
        assertEquals(listOf("Morning Desk, episode 1"), titles(load("FAVORITES")))
    }

    @Test
    fun playsAnItemInTheQueueOfItsSiblings() {
        val episodes = radioEpisodes()
        controller.transportControls.playFromMediaId(episodes[1].mediaId, null)
        run(500)
        // Playing one episode loads its show's episodes as the queue, titled after the show.
        assertEquals("Morning Desk", controller.queueTitle)
        assertEquals(titles(episodes), controller.queue.map { it.description.title.toString() })
        // episodes[1] is the second queue item, so its queue id is 1.
        assertEquals(1L, controller.playbackState.activeQueueItemId)
        assertEquals("Morning Desk, episode 1", controller.metadata.description.title)
    }

    @Test
    fun playFromIdleResumesTheLastPlayedItemAtItsPosition() {
        val episode = radioEpisodes()[1]
        database { upsertLastPlayedMediaItem(getMediaItemById(episode.mediaId!!)!!, 7_000) }
        // play() without a media id falls back to the LAST_PLAYED row and starts at its saved 7
        // 000 ms.
        controller.transportControls.play()
        await { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(episode.description.title, controller.metadata.description.title)
        assertTrue(controller.playbackState.position >= 7_000)
    }

    @Test
    fun playingAStationRefreshesItsNowPlayingAndMakesItsRegionPlayLive() {
        load("RADIO_ALL_STATIONS")
        controller.transportControls.playFromMediaId("BOSTON", null)
        await {
            // The station's title varies with its now-playing data, hence either title is accepted
            // in the player's log.
            ShadowLog.getLogsForTag("BBForwardingPlayer")
                .any { Regex("currentMediaMeta \\(title = Boston (Business Report|Evening)\\)") in it.msg }
        }
        // A station has no published time, so its notification shows no text.
        await { shadowOf(service).lastForegroundNotification != null }
        assertEquals(null, shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text"))
        // Once the station plays, the live entry on the Radio tab follows its region.
        await { load("Radio")[0].description.subtitle == "Boston" }
        // The region is also kept in preferences under the same key name as the file.
        assertEquals("boston", app.getSharedPreferences("RadioSelectionPreferences", Context.MODE_PRIVATE)
            .getString("RadioSelectionPreferences", null))
    }

    @Test
    fun progressIsSavedWhilePlayingAndTheItemKeptAsLastPlayed() {
        val episode = radioEpisodes()[1]
        controller.transportControls.playFromMediaId(episode.mediaId, null)
        controller.transportControls.seekTo(12_000)
        await { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        controller.transportControls.pause()
        // Progress is written asynchronously after the pause, so the test polls the database until
        // it appears.
        await { database { getMediaItemById(episode.mediaId!!)!!.startPosition } >= 12_000 }
        val saved = database { getMediaItemById(episode.mediaId!!)!!.startPosition }
        // The LAST_PLAYED row must carry the same title and position as the episode's own row.
        val last = database { getMediaItemById("LAST_PLAYED")!! }
        assertEquals(listOf(episode.description.title.toString(), saved), listOf(last.titleData, last.startPosition))
    }

    @Test
    fun skippingSavesTheProgressUnderTheItemThatWasPlaying() {
        val episodes = radioEpisodes()
        controller.transportControls.playFromMediaId(episodes[0].mediaId, null)
        controller.transportControls.seekTo(12_000)
        await { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        controller.transportControls.skipToNext()
        await { database { getMediaItemById(episodes[0].mediaId!!)!!.startPosition } >= 12_000 }
        // The next item's row must not pick up the 12 000 ms that belonged to the item that was
        // playing before the skip.
        assertTrue(database { getMediaItemById(episodes[1].mediaId!!)!!.startPosition } < 12_000)
    }

    @Test
    fun transportControlsAndCustomActionsDriveThePlayer() {
        val episodes = radioEpisodes()
        controller.transportControls.playFromMediaId(episodes[0].mediaId, null)
        await { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING }
        fun actions() = controller.playbackState.customActions.map { it.action }
        // The custom actions appear in this exact order, and "SPEED" is at index 2, which the
        // speed check below relies on.
        assertEquals(listOf("rewind", "forward", "SPEED", "previous", "add_favorite", "next"), actions())
        controller.transportControls.pause()
        run(200)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)
        controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))
        run(200)
        assertEquals(1L, controller.playbackState.activeQueueItemId)
        controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        run(200)
        assertEquals(0L, controller.playbackState.activeQueueItemId)
        controller.transportControls.sendCustomAction("forward", null)
        run(200)
        // While paused at 0, forward moves 30 000 ms, and rewind brings the position back to 0.
        assertEquals(30_000L, controller.playbackState.position)
        controller.transportControls.sendCustomAction("rewind", null)
        run(200)
        assertEquals(0L, controller.playbackState.position)
        controller.transportControls.sendCustomAction("SPEED", null)
        run(200)
        // One press of SPEED moves the label to 1.1x.
        assertEquals("1.1x", controller.playbackState.customActions[2].name)
        controller.transportControls.sendCustomAction("add_favorite", null)
        // Favouriting swaps the action for its removal, and the episode is stored as a Radio
        // favourite.
        await { "remove_favorite" in actions() }
        assertEquals(listOf(episodes[0].mediaId), database { getFavorites("Radio") }.map { it.mediaIdData })
        controller.transportControls.stop()
        run(200)
        // stop() leaves no playback state at all rather than a paused one.
        assertEquals(PlaybackStateCompat.STATE_NONE, controller.playbackState.state)
    }

    @Test
    fun playbackPostsTheNotificationInTheForegroundWithArtFromTheProvider() {
        val pinned = load("Podcasts")[0]
        controller.transportControls.playFromMediaId(pinned.mediaId, null)
        await { shadowOf(service).lastForegroundNotification != null }
        // The notification's title is the pinned podcast's name.
        assertEquals("Field Notes", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // A car reads the art from its own process, so off the app's main thread.
        val art = Executors.newSingleThreadExecutor().submit<Bitmap> {
            // The icon URI points at the app's art provider, and the art must decode to a
            // 512-pixel-wide bitmap.
            app.contentResolver.openInputStream(pinned.description.iconUri!!).use { BitmapFactory.decodeStream(it) }
        }.get()
        assertEquals(512, art.width)
    }

    @Test
    fun offlineListsWaitForTheNetworkAndErrorsBecomeRetryItems() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork!!
        val info = manager.getNetworkInfo(network)
        val capabilities = manager.getNetworkCapabilities(network)
        // The network and its details are saved before clearing so that they can be restored
        // below.
        connectivity.clearAllNetworks()
        var children: List<MediaItem>? = null
        browser.subscribe("Radio", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaItem>) { children = items }
        })
        run(200)
        // With no network the subscription gets no answer at all, only an error on the playback
        // state.
        assertEquals(null, children)
        assertEquals("No network connection", controller.playbackState.errorMessage)
        connectivity.addNetwork(network, info)
        connectivity.setNetworkCapabilities(network, capabilities)
        // A copy of the callbacks is iterated so that callbacks which unregister while handling
        // onAvailable do not disturb the loop.
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(network) }
        await { children != null }
        assertEquals("RADIO_PLAY_LIVE", children!![0].mediaId)
        // An unknown id yields a single retry item whose media id is prefixed with
        // error_media_id_.
        val error = load("no-such-show")
        assertEquals(listOf("error_media_id_no-such-show"), error.map { it.mediaId })
        assertEquals("Could not load this program. Tap to retry", error[0].description.title)
    }

    @Test
    fun playbackSendsAnalyticsEvents() {
        ShadowLog.clear()
        controller.transportControls.playFromMediaId(radioEpisodes()[0].mediaId, null)
        run(500)
        controller.transportControls.pause()
        run(200)
        val events = ShadowLog.getLogsForTag("BBAnalytics").map { it.msg }
        // The play event is found by its action and the title of episodes[0], "Morning Desk,
        // episode 2".
        val play = events.indexOfFirst { "event_action=play" in it && "media_title=Morning Desk, episode 2" in it }
        assertTrue(play >= 0)
        assertTrue(events.any { "event_action=pause" in it })
        // The item's start is reported with its play, not after its first tenth.
        assertTrue("completion callback logged" in events.getOrElse(play + 1) { "" })
        // An episode that plays on into the next one reports its end.
        controller.transportControls.seekTo(39_500)
        // Seeking to 39 500 ms, half a second before the end of a 40 s episode, lets playback run
        // into queue item 1.
        controller.transportControls.play()
        await { controller.playbackState.activeQueueItemId == 1L }
        assertTrue(ShadowLog.getLogsForTag("BBAnalytics").any { "event_action=end" in it.msg })
    }
}
