/*
 * Checks that the native Parse.ly tracker module forwards calls to the shared Parse.ly tracker.
 * The test first initializes a site, records a page view and an engagement, and plays the same
 * video URL three times around a pause and a reset. It then reads the engaged URL, the playing
 * flag and the event queue of the shared tracker instance. The first event must carry the site as
 * apikey and the page's extra data.
 */
package com.torlelor.android.plus.parsely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyMap;
import com.parsely.parselyandroid2.ParselyTracker;
import com.parsely.parselyandroid2.ParselyVideoMetadata;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParselyNativeTrackerTest {

    @Test
    public void tracksPageViewsEngagementAndVideoPlaysOfTheInitializedSite() {
        ParselyNativeTracker tracker = AppStart.context().getNativeModule(ParselyNativeTracker.class);

        tracker.pInit("site.example");
        tracker.trackPageView("https://news.example/a", JavaOnlyMap.of("section", "markets"));
        tracker.startEngagement("https://news.example/a");
        // The shared instance set up through pInit is read here only to inspect its state.
        ParselyTracker parsely = ParselyTracker.sharedInstance(null, null);
        // The engaged URL is captured before stopEngagement clears it.
        String engaged = parsely.getEngagedUrl();
        tracker.stopEngagement();
        tracker.trackPlay("https://news.example/v.mp4", JavaOnlyMap.of("duration", 12.6, "subscriber", "yes"));
        // This second play of the same URL while it is already playing is not expected to start
        // another video event.
        tracker.trackPlay("https://news.example/v.mp4", JavaOnlyMap.of("duration", 12.6));
        tracker.trackPause();
        boolean playingAfterPause = parsely.isVideoPlaying();
        tracker.resetVideo("https://news.example/v.mp4", null);
        tracker.trackPlay("https://news.example/v.mp4", JavaOnlyMap.of("duration", 12.6));

        List<Map<String, Object>> events = parsely.getEvents();
        assertEquals("https://news.example/a", engaged);
        assertNull(parsely.getEngagedUrl());
        assertFalse(playingAfterPause);
        assertEquals("site.example", events.get(0).get("apikey"));
        assertEquals(Map.of("section", "markets"), events.get(0).get("extra_data"));
        assertEquals("videostart", events.get(2).get("action"));
        // A duration of 12.6 s arrives at the tracker rounded to 13 whole seconds.
        assertEquals(13, ((ParselyVideoMetadata) events.get(2).get("metadata")).durationSeconds);
        assertEquals("yes", ((Map<?, ?>) events.get(2).get("extra_data")).get("subscriber"));
        // Four events in total: the page view at index 0, the first videostart at index 2, and one
        // more from the later plays after the reset.
        assertEquals(4, events.size());
    }
}
