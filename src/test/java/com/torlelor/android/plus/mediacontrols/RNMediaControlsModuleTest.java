/*
 * Tests RNMediaControlsModule, which posts now-playing info by starting MediaPlayerService; the
 * service shows a foreground media notification whose first action toggles play and pause and
 * sends onMediaControlPause or onMediaControlPlay to JS. MediaTestSupport starts the app, the
 * React context and the service. Robolectric only records service starts, so deliverStarts replays
 * them into onStartCommand and counts them; a test must call it before reading the notification.
 * After the host is destroyed, the module stops the foreground and button presses no longer reach
 * JS.
 */
package com.torlelor.android.plus.mediacontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.standin.JsEventLog;
import com.torlelor.android.plus.mediaplayer.MediaPlayerService;
import com.torlelor.android.plus.mediaplayer.MediaTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RNMediaControlsModuleTest {
    /**
     * Owns the app, context and service for each test; start() in setUp and stop() in tearDown
     * bracket every test.
     */
    private final MediaTestSupport mApp = new MediaTestSupport();
    private RNMediaControlsModule mControls;
    private ShadowService mService;

    @Before
    public void setUp() throws Exception {
        mControls = mApp.start().context.getNativeModule(RNMediaControlsModule.class);
        mService = shadowOf(mApp.service);
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** Hands the media service what the app started it with; returns how many starts there were. */
    private int deliverStarts() {
        int count = 0;
        // Drains Robolectric's queue of started-service intents until it returns null, so each
        // start is delivered once.
        for (Intent intent; (intent = shadowOf(mApp.app).getNextStartedService()) != null; ) {
            // Bindings are listed too; starts carry an action.
            if (intent.getAction() != null
                    && new ComponentName(mApp.app, MediaPlayerService.class).equals(intent.getComponent())) {
                // startId counts up from 1 within one call.
                mApp.service.onStartCommand(intent, 0, ++count);
            }
        }
        return count;
    }

    private String action() {
        // The first action is the play/pause toggle; its title shows the action a press would
        // take.
        return mService.getLastForegroundNotification().actions[0].title.toString();
    }

    @Test
    public void setNowPlayingPostsTheMediaNotificationInTheForeground() {
        mControls.setNowPlaying(JavaOnlyMap.of("title", "Markets Live", "durationSEC", 125));

        // One setNowPlaying leads to exactly one start.
        assertEquals(1, deliverStarts());
        Notification notification = mService.getLastForegroundNotification();
        // The media notification always uses id 1338, so a repost replaces it.
        assertEquals(1338, mService.getLastForegroundNotificationId());
        assertEquals("Markets Live", notification.extras.getString(Notification.EXTRA_TITLE));
        // Without contentType the sub text is "Audio".
        assertEquals("Audio", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // A new track is shown as playing, so the button offers Pause.
        assertEquals("Pause", action());
    }

    @Test
    public void notificationButtonReachesJsAndFlipsTheButton() throws Exception {
        mControls.setNowPlaying(JavaOnlyMap.of("title", "Markets Live", "contentType", "Video"));
        deliverStarts();

        // Presses the button through its PendingIntent; idling the main looper lets the press
        // reach the module and JS.
        mService.getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, JsEventLog.named("onMediaControlPause").size());
        // The press also queued a start that, once delivered, reposts the notification with Play.
        deliverStarts();
        assertEquals("Play", action());

        // Once the host is destroyed, the foreground ends and the buttons reach JS no more.
        PendingIntent play = mService.getLastForegroundNotification().actions[0].actionIntent;
        mApp.context.onHostDestroy();
        // Destroying the host leads to one start, which takes the service out of the foreground.
        assertEquals(1, deliverStarts());
        assertTrue(mService.isForegroundStopped());
        play.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The held Play intent was sent after the host was destroyed, so JS got no
        // onMediaControlPlay.
        assertEquals(0, JsEventLog.named("onMediaControlPlay").size());
    }

    @Test
    public void setPausedRepostsOnChangeAndResetLeavesTheForeground() {
        // Nothing is playing yet, so a pause change posts nothing.
        mControls.setPaused(true, 0);
        assertEquals(0, deliverStarts());

        mControls.setNowPlaying(JavaOnlyMap.of("title", "Markets Live"));
        deliverStarts();
        mControls.setPaused(false, 10);
        // Already playing, so unpausing only moves the position from 0 to 10 and posts nothing; a
        // change in position alone doesn't repost.
        assertEquals(0, deliverStarts());
        mControls.setPaused(true, 12);
        // The paused state changes, so the notification is reposted and shows Play.
        assertEquals(1, deliverStarts());
        assertEquals("Play", action());

        // Reset leads to one start that leaves the foreground and makes the service stop itself.
        mControls.resetNowPlaying();
        assertEquals(1, deliverStarts());
        assertTrue(mService.isForegroundStopped());
        assertTrue(mService.isStoppedBySelf());
        mControls.setPaused(false, 12);
        // After reset nothing is playing, so a pause change posts nothing again.
        assertEquals(0, deliverStarts());
    }
}
