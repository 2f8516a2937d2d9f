/*
 * Tests the polling of RNUIVisibilityManager on a running activity. Two 100 by 50 views with ids 2
 * and 4 sit in a FrameLayout, one at the top and one a given distance down, and the module is told
 * under a key which of these ids to watch. Its reports arrive as detectVisible and detectInvisible
 * events in JsEventLog, and the tests check which views count as visible, the distance reported
 * for an off-screen view, when a report is sent again, and how clearMetrics and clearViews change
 * later reports.
 */
package com.torlelor.android.plus.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.standin.JsEventLog;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RNUIVisibilityManagerTest {

    /**
     * The id is the number later given to addViews as the view's tag, and top sets how far down
     * the FrameLayout the view sits.
     */
    private static void addView(Activity activity, FrameLayout root, int tag, int top) {
        View view = new View(activity);
        view.setId(tag);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 50);
        params.topMargin = top;
        root.addView(view, params);
    }

    /** Lets the polling run for about a second of both clocks (it times viewability by the wall clock). */
    private static void poll() throws InterruptedException {
        // Ten rounds move the looper clock by 10 x 100 ms = 1 s; idleFor does not move the wall
        // clock, so the 40 ms sleeps let real time pass between rounds as well.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    private static RNUIVisibilityManager startWithViews(int belowTop) throws ReflectiveOperationException {
        // visible() takes the activity through resume and makes its window visible, so the views
        // set below get laid out on screen.
        Activity activity = AppStart.startMainActivity().visible().get();
        ReactContext context = AppStart.host().getCurrentReactContext();
        FrameLayout root = new FrameLayout(activity);
        addView(activity, root, 2, 0);
        addView(activity, root, 4, belowTop);
        activity.setContentView(root);
        return context.getNativeModule(RNUIVisibilityManager.class);
    }

    @Test
    public void reportsViewsTurningVisibleOnceAndOffScreenViewsWithTheirDistanceUntilMetricsAreCleared() throws Exception {
        RNUIVisibilityManager visibility = startWithViews(3000);

        visibility.setOptions(JavaOnlyMap.of("refreshRate", 0.1));
        // The value for "name" is a string rather than a number; the test expects it never to show
        // up as visible.
        visibility.addViews("home", JavaOnlyMap.of("lead", 2, "ad", 4, "name", "not a tag"));
        poll();
        // Counted before clearMetrics: lead is reported visible only once, however many polls run.
        int visibleReports = JsEventLog.named("detectVisible").size();
        visibility.clearMetrics("home");
        poll();

        assertEquals(JavaOnlyMap.of("home", JavaOnlyArray.of("lead")), JsEventLog.named("detectVisible").get(0).data());
        ReadableMap invisible = ((ReadableMap) JsEventLog.named("detectInvisible").get(0).data()).getArray("home").getMap(0);
        assertEquals("ad", invisible.getString("viewKey"));
        // Only a lower bound is checked, since the exact distance depends on the screen height of
        // the emulated device.
        assertTrue(invisible.getInt("distanceToVisible") > 2000);
        assertEquals(1, visibleReports);
        // After clearMetrics the next polls report lead as visible again, which gives the second
        // detectVisible event.
        assertEquals(2, JsEventLog.named("detectVisible").size());
    }

    @Test
    public void anOffScreenViewIsReportedAgainWhenItsDistanceChangesByTheThresholdInDp() throws Exception {
        RNUIVisibilityManager visibility = startWithViews(3000);

        // With a threshold of 150, moving ad from 3000 to 3500 changes its distance by 500 px,
        // which is still more than 150 dp at any density up to 3.33, so a new report is due.
        visibility.setOptions(JavaOnlyMap.of("refreshRate", 0.1, "invisibilityReportThreshold", 150));
        visibility.addViews("home", JavaOnlyMap.of("ad", 4));
        poll();
        View ad = AppStart.host().getCurrentReactContext().getCurrentActivity().findViewById(4);
        ((FrameLayout.LayoutParams) ad.getLayoutParams()).topMargin = 3500;
        // requestLayout makes the new margin take effect on the next layout pass, which poll()
        // runs.
        ad.requestLayout();
        poll();

        // One report for the first distance and one after the move; the polls in between, where
        // the distance did not change, add none.
        assertEquals(2, JsEventLog.named("detectInvisible").size());
    }

    @Test
    public void aVisibleOffsetCountsAViewJustOffScreenAsVisibleAndClearedViewsAreNoLongerReported() throws Exception {
        RNUIVisibilityManager visibility = startWithViews(2000);

        // The test expects a top offset of 5000 under the feed key to stretch the visible area far
        // enough to take in ad, which sits 2000 down.
        visibility.addOptionsForKey(JavaOnlyMap.of("visibleOffset", JavaOnlyMap.of("top", 5000)), "feed");
        visibility.addViews("feed", JavaOnlyMap.of("ad", 4));
        poll();
        Object visible = JsEventLog.named("detectVisible").get(0).data();
        visibility.clearViews("feed");
        // Emptied after clearViews, so the next assertion sees only the events sent after the
        // views were cleared.
        JsEventLog.clear();
        poll();

        assertEquals(JavaOnlyMap.of("feed", JavaOnlyArray.of("ad")), visible);
        // No event at all: views that were cleared get neither visible nor invisible reports.
        assertTrue(JsEventLog.entries().isEmpty());
    }
}
