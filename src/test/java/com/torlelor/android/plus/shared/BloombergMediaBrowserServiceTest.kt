package com.torlelor.android.plus.shared

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BloombergMediaBrowserServiceTest {

    @Test
    fun rootListsTheTabs() {
        System.setProperty("content.api.url", "http://127.0.0.1:9/")
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, BloombergMediaBrowserService::class.java)
        val service = Robolectric.buildService(BloombergMediaBrowserService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        var connected = false
        val browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, connected)
        var children: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe("/", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaBrowserCompat.MediaItem>) { children = items }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Radio", "Podcasts", "News"), children?.map { it.mediaId })
    }
}
