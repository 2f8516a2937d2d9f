package com.torlelor.android.plus.shared

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat
import com.squareup.picasso.PicassoProvider
import com.torlelor.android.plus.shared.data.IconArtProvider
import com.torlelor.android.plus.shared.data.database.DatabaseProvider
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.contentapi.ContentApiServer

/** One content API stand-in for the whole run, since the app's API client is built once. */
private val server: ContentApiServer by lazy {
    ContentApiServer.start().also { System.setProperty("content.api.url", it.baseUrl()) }
}

@RunWith(RobolectricTestRunner::class)
class BloombergMediaBrowserServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var browser: MediaBrowserCompat

    @Before
    fun connect() {
        ShadowLog.stream = System.out
        server.baseUrl()
        // Android creates the manifest's providers when the process starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(IconArtProvider::class.java)
        thread { DatabaseProvider.database(app).clearAllTables() }.join()
        val component = ComponentName(app, BloombergMediaBrowserService::class.java)
        val service = Robolectric.buildService(BloombergMediaBrowserService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        await { browser.isConnected }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Subscribes as a car's browser does and returns the first list the service sends. */
    private fun load(parentId: String): List<MediaItem> {
        var children: List<MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaItem>) {
                if (children == null) children = items
            }
        })
        await { children != null }
        browser.unsubscribe(parentId)
        return children!!
    }

    @Test
    fun rootListsTheTabs() {
        assertEquals(listOf("Radio", "Podcasts", "News"), load("/").map { it.mediaId })
    }

    @Test
    fun radioTabListsLiveStationsShowsAndEpisodes() {
        val radio = load("Radio")
        assertEquals(listOf("RADIO_PLAY_LIVE", "RADIO_ALL_STATIONS", "RADIO_FEATURED", "RADIO_MORE"), radio.map { it.mediaId })
        assertEquals("National", radio[0].description.subtitle)
        assertEquals(listOf("National", "New York", "Boston", "Washington DC"),
            load("RADIO_ALL_STATIONS").map { it.description.title })
        val featured = load("RADIO_FEATURED")
        assertEquals(listOf("Morning Desk", "Market Hour", "The Long View", "Tech Notes"), featured.map { it.description.title })
        assertEquals(listOf("Weekend Review"), load("RADIO_MORE").map { it.description.title })
        assertEquals(listOf("Morning Desk, episode 2", "Morning Desk, episode 1"),
            load(featured[0].mediaId!!).map { it.description.title })
    }

    @Test
    fun podcastsTabListsPinnedFeaturedMoreAndEpisodes() {
        val podcasts = load("Podcasts")
        assertEquals("Field Notes", podcasts[0].description.title)
        assertEquals("Featured — Science", podcasts[0].description.subtitle)
        assertEquals("content", podcasts[0].description.iconUri?.scheme)
        assertEquals(listOf("PODCASTS_FEATURED", "PODCASTS_MORE"), podcasts.drop(1).map { it.mediaId })
        val featured = load("PODCASTS_FEATURED")
        assertEquals(4, featured.size)
        assertEquals(listOf("Deep Dive"), load("PODCASTS_MORE").map { it.description.title })
        assertEquals(listOf("Open Ledger: part 2", "Open Ledger: part 1"),
            load(featured[0].mediaId!!).map { it.description.title })
    }

    @Test
    fun newsTabListsPinnedHomeCategoriesAndStories() {
        val news = load("News")
        assertEquals("PINNED-1", news[0].mediaId)
        assertEquals(listOf("NEWS_HOME", "Economy", "Markets"), news.drop(1).take(3).map { it.description.title.toString().let { t -> if (t == "News Home") "NEWS_HOME" else t } })
        assertEquals("NEWS_MORE", news.last().mediaId)
        assertEquals(12, news.size)
        assertEquals(3, load("NEWS_MORE").size)
        assertEquals(listOf("HOME-1", "HOME-2", "HOME-3"), load("NEWS_HOME").map { it.mediaId })
        assertEquals(listOf("ECONOMY-1", "ECONOMY-2"), load(news[2].mediaId!!).map { it.mediaId })
    }
}
