/*
 * Exercises the React Native playback module end to end. Each test calls play, pause, seekTo, stop
 * or getStatus on the module taken from the started app's context. It then waits for the JS event
 * log to show the events the module emits, and checks their order and payloads. setUp serves a
 * two-second WAV at /clip.wav, and tearDown closes the server. Ad and DAI tests create a player
 * surface first, because their views are placed inside it.
 */
package com.torlelor.android.plus.mediaplayer;

import static com.torlelor.android.plus.mediaplayer.MediaTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import androidx.media3.exoplayer.ima.ImaAdsLoader;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.standin.JsEventLog;

import stubs.contentapi.ContentApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RNMediaPlayerPlaybackModuleTest {
    private final MediaTestSupport mApp = new MediaTestSupport();
    private RNMediaPlayerPlaybackModule mModule;
    private String mClip;

    @Before
    public void setUp() throws Exception {
        mModule = mApp.start().context.getNativeModule(RNMediaPlayerPlaybackModule.class);
        mClip = mApp.serve("/clip.wav", ContentApiServer.wav(2));
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /**
     * Names come back in logging order so that positions can be compared with indexOf. An absent
     * event gives -1, which sorts before every other event.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JsEventLog.Entry entry : JsEventLog.entries()) names.add(entry.name());
        return names;
    }

    private static boolean emitted(String event) {
        return !JsEventLog.named(event).isEmpty();
    }

    private static ReadableMap data(String event) {
        List<JsEventLog.Entry> entries = JsEventLog.named(event);
        // Only the latest entry of that name is read. If there is no such entry, get(-1) throws.
        return ((ReadableMap) entries.get(entries.size() - 1).data()).getMap("nativeEvent");
    }

    private ReadableMap status() {
        AtomicReference<ReadableMap> status = new AtomicReference<>();
        // The status arrives through a callback that may run later on the main looper, hence the
        // wait. After a timeout this returns null.
        mModule.getStatus(args -> status.set((ReadableMap) args[0]));
        await(() -> status.get() != null);
        return status.get();
    }

    @Test
    public void playsContentToItsEndAndReportsItsStatus() {
        mModule.play(JavaOnlyMap.of("contentURL", mClip));

        assertTrue(await(() -> emitted("onVideoComplete")));
        List<String> names = names();
        assertTrue(names.indexOf("onVideoLoadStart") < names.indexOf("onVideoLoad"));
        ReadableMap status = status();
        assertEquals(2.0, status.getDouble("duration"), 0.01);
        // The expected rate for the first clip is 8000 × 16 = 128 000 bits per second.
        assertEquals(8000 * 16, status.getInt("bitrate"));

        // Content after a preroll reports its own bitrate, not the previous item's.
        mApp.createSurface();
        byte[] wide = ContentApiServer.wav(2);
        // Offsets 24 and 28 of a WAV header hold the sample rate and the byte rate. This copy
        // declares 16 000 Hz and 32 000 bytes per second, and 32 000 × 8 = 256 000 bits, the 16000
        // × 16 checked below.
        ByteBuffer.wrap(wide).order(ByteOrder.LITTLE_ENDIAN).putInt(24, 16000).putInt(28, 32000);
        // This is the ad tag whose request fails in the preroll test, so content follows the
        // failed preroll.
        mModule.play(JavaOnlyMap.of("adTagURL", "http://127.0.0.1:9/ads?iu=a", "contentURL", mApp.serve("/wide.wav", wide)));
        // status() waits inside every poll, so each round of this outer wait also runs the looper
        // until an answer comes.
        assertTrue(await(() -> status().getInt("bitrate") == 16000 * 16));
    }

    @Test
    public void radioPlaylistPlaysItsFirstStream() {
        // The playlist has a single entry that points at the already served clip.
        String playlist = mApp.serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + mClip + "\nTitle1=Radio\n");

        mModule.play(JavaOnlyMap.of("contentURL", playlist));

        assertTrue(await(() -> emitted("onVideoLoad")));
        // The first two requests show the playlist fetched before the stream it names.
        assertEquals(Arrays.asList("/radio.pls", "/clip.wav"), mApp.requests.subList(0, 2));

        // A playlist that cannot be fetched is played directly, once, and fails there.
        JsEventLog.clear();
        // /gone.pls was never served, so its fetch gets a 404. A single onVideoLoadStart shows
        // that the direct attempt is not repeated.
        mModule.play(JavaOnlyMap.of("contentURL", mApp.url("/gone.pls")));
        assertTrue(await(() -> emitted("onVideoFail")));
        assertEquals(1, JsEventLog.named("onVideoLoadStart").size());
    }

    @Test
    public void failuresReachJsAsVideoFail() {
        mModule.play(JavaOnlyMap.of("contentURL", ""));
        assertTrue(await(() -> emitted("onVideoFail")));
        assertEquals("Video source url is empty", data("onVideoFail").getString("message"));

        mModule.play(JavaOnlyMap.of("contentURL", mApp.url("/missing.wav")));
        // The count must exceed 1 because the empty-URL failure is still in the log.
        assertTrue(await(() -> JsEventLog.named("onVideoFail").size() > 1));
        // Code 0 is the value the module reports for a missing file, and no load event may precede
        // the failure.
        assertEquals(0, data("onVideoFail").getInt("code"));
        assertFalse(emitted("onVideoLoad"));

        // A DAI stream needs the player's surface; without one the stream fails.
        JsEventLog.clear();
        mModule.play(JavaOnlyMap.of("contentURL", mClip, "daiInfo",
                JavaOnlyMap.of("daiVod", JavaOnlyMap.of("contentSourceId", "2528370", "vodGuid", "tears"))));
        assertTrue(await(() -> emitted("onVideoFail")));
    }

    @Test
    public void prerollAdTagRequestsAdsAndFallsBackToContentOnAdError() throws Exception {
        MediaPlayerSurface surface = mApp.createSurface();

        mModule.play(JavaOnlyMap.of("adTagURL", "http://127.0.0.1:9/ads?iu=a", "contentURL", mClip));

        assertTrue(await(() -> emitted("onVideoComplete")));
        List<String> names = names();
        // The preroll's load start must be the very first event, at index 0.
        assertEquals(0, names.indexOf("onPrerollLoadStart"));
        assertTrue(names.indexOf("onPrerollFail") < names.indexOf("onVideoLoad"));
        assertEquals(1012, data("onPrerollFail").getInt("code"));
        // The ads loader is a private field of the service, so it is read by reflection. The tag
        // it requested is the given URL with vpos=preroll appended.
        Field loader = MediaPlayerService.class.getDeclaredField("mImaAdsLoader");
        loader.setAccessible(true);
        assertEquals("http://127.0.0.1:9/ads?iu=a&vpos=preroll",
                ((ImaAdsLoader) loader.get(mApp.service)).getAdTagDataSpec().uri.toString());
        // The ad container holds one child view after the failed preroll.
        assertEquals(1, surface.getAdContainerView().getChildCount());
    }

    @Test
    public void daiInfoTakesOverFromPrerollAndContent() {
        MediaPlayerSurface surface = mApp.createSurface();

        // A DAI VOD stream is asked for instead of the preroll and the content.
        mModule.play(JavaOnlyMap.of("adTagURL", "http://127.0.0.1:9/ads?iu=a", "contentURL", mClip, "daiInfo",
                JavaOnlyMap.of("daiVod", JavaOnlyMap.of("contentSourceId", "2528370", "vodGuid", "tears",
                        "adParams", JavaOnlyMap.of("us_privacy", "1YNN", "n", 1)))));
        // This wait is not asserted; the assertEquals after it gives the clearer failure message.
        await(() -> surface.getAdContainerDaiWrapperView().getChildCount() == 1);
        assertEquals(1, surface.getAdContainerDaiWrapperView().getChildCount());
        // The us_privacy value from adParams ends up in the default shared preferences under
        // IABUSPrivacy_String.
        assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(mApp.app)
                .getString("IABUSPrivacy_String", null));
        // An empty list means the DAI VOD request emits no JS events at all, neither preroll nor
        // content.
        assertEquals(new ArrayList<String>(), names());

        // With DAI live, the preroll plays first; when it fails the live stream is asked for.
        mModule.stop();
        // Waiting for the wrapper to empty makes the child counted below belong to the new live
        // stream.
        await(() -> surface.getAdContainerDaiWrapperView().getChildCount() == 0);
        mModule.play(JavaOnlyMap.of("adTagURL", "http://127.0.0.1:9/ads?iu=a", "contentURL", mClip,
                "daiInfo", JavaOnlyMap.of("daiLive", JavaOnlyMap.of("dfpKAssetKey", "sN_IYUG8STe1ZzhIIE_ksA"))));
        assertTrue(await(() -> surface.getAdContainerDaiWrapperView().getChildCount() == 1));
        assertEquals(Arrays.asList("onPrerollLoadStart", "onPrerollFail"), names());
    }

    @Test
    public void pauseSeekResumeAndStopDriveThePlayer() {
        mModule.play(JavaOnlyMap.of("contentURL", mApp.serve("/long.wav", ContentApiServer.wav(4))));
        assertTrue(await(() -> emitted("onProgress")));
        // Start is sent once, after the load.
        assertTrue(names().indexOf("onVideoLoad") < names().indexOf("onVideoStart"));
        // Only one start is sent, even though progress continues after it.
        assertEquals(1, JsEventLog.named("onVideoStart").size());

        mModule.pause();
        // The progress count is taken while paused, so the seeks below can be shown to add none.
        int progress = JsEventLog.named("onProgress").size();
        mModule.seekTo(1500);
        // seekTo takes milliseconds, so 1500 becomes a currentTime of 1.5 s.
        assertEquals(1.5, status().getDouble("currentTime"), 0.01);
        mModule.seekTo(99_000);
        // A target past the end is held at the clip's 4 s duration.
        assertEquals(4.0, status().getDouble("currentTime"), 0.01);
        assertEquals(progress, JsEventLog.named("onProgress").size());

        mModule.seekTo(0);
        mModule.resume();
        // More than progress + 2 requires at least three new progress events after resuming.
        assertTrue(await(() -> JsEventLog.named("onProgress").size() > progress + 2));

        mModule.stop();
        int stopped = JsEventLog.named("onProgress").size();
        // A condition that never holds turns this into a fixed 3 s wait, during which a stopped
        // player must emit no progress.
        await(() -> false, 3000);
        assertEquals(stopped, JsEventLog.named("onProgress").size());
        // Stopping hands audio focus back, and the service itself was the registered focus
        // listener.
        assertSame(mApp.service, shadowOf(mApp.app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void volumeBroadcastsReachJsUntilTheHostPauses() {
        mApp.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 7));
        // This broadcast has no stream value; with the first one it must still yield a single
        // event, whose volume 7 maps to 0.5.
        mApp.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        await(() -> false, 200);
        assertEquals(1, JsEventLog.named("onVolumeChange").size());
        assertEquals(0.5, data("onVolumeChange").getDouble("volume"), 0);

        // After the host pauses, a broadcast with a new value adds no event.
        mApp.context.onHostPause();
        mApp.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 15));
        await(() -> false, 200);
        assertEquals(1, JsEventLog.named("onVolumeChange").size());
    }
}
