/*
 * RNBackgroundTimerModule schedules each timeout on the main looper and, when it fires, emits
 * "RNBackgroundTimer.timeout" with the caller's id; clearTimeout cancels a pending one by that id.
 * The test advances the paused looper clock by hand to land just before and exactly on the delay.
 */
package com.torlelor.android.plus.backgroundtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.standin.JsEventLog;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RNBackgroundTimerModuleTest {

    @Test
    public void aTimeoutEmitsItsIdAfterTheDelayUnlessCleared() {
        RNBackgroundTimerModule timer = AppStart.context().getNativeModule(RNBackgroundTimerModule.class);

        timer.setTimeout(7, 100);
        // Same delay as id 7 but cancelled before it fires, so only 7 may be emitted.
        timer.setTimeout(8, 100);
        timer.clearTimeout(8);
        // At 99 ms nothing has fired; one more ms reaches the 100 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        boolean early = JsEventLog.named("RNBackgroundTimer.timeout").isEmpty();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertTrue(early);
        assertEquals(1, JsEventLog.named("RNBackgroundTimer.timeout").size());
        // The event data is the id itself.
        assertEquals(7, JsEventLog.named("RNBackgroundTimer.timeout").get(0).data());
    }
}
