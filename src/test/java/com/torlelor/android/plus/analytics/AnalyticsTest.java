/*
 * Tests the analytics native modules. RNAppIndexing indexes a page in FirebaseAppIndex and starts
 * a user action that the next indexLocation call ends. RNComScore turns JS label maps into string
 * maps, and Analytics is started when the app starts. RNStreamSense maps each notify call onto the
 * StreamingAnalytics object it keeps in the private field mStreamingAnalytics. The assertions read
 * the state these library classes record, such as getIndex, getActiveActions, getCalls and
 * getMetadata.
 */
package com.torlelor.android.plus.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void indexLocationIndexesThePageAndStartsItsActionAndNullEndsIt() {
        RNAppIndexing appIndexing = AppStart.context().getNativeModule(RNAppIndexing.class);

        // Setting "private" to true makes the started action non-uploading; without it, as in the
        // next test, upload is true.
        appIndexing.indexLocation(JavaOnlyMap.of("title", "Markets", "url", "https://news.example/markets",
                "contentDescription", "Today's markets", "androidActionType", "WatchAction", "private", true));
        Indexable page = FirebaseAppIndex.getInstance().getIndex().get("https://news.example/markets");
        Action action = FirebaseUserActions.getInstance().getActiveActions().get(0);
        // A null location ends the active action; page and action were captured beforehand, so the
        // checks below still read them.
        appIndexing.indexLocation(null);

        assertEquals("Markets", page.name);
        assertEquals("Today's markets", page.description);
        assertEquals("WatchAction", action.type);
        assertEquals("https://news.example/markets", action.objectUrl);
        assertFalse(action.upload);
        assertTrue(FirebaseUserActions.getInstance().getActiveActions().isEmpty());
    }

    @Test
    public void anUnknownActionTypeIsAViewActionAndAnUnsupportedPageOnlyEndsIt() {
        RNAppIndexing appIndexing = AppStart.context().getNativeModule(RNAppIndexing.class);

        // An action type the module doesn't know falls back to ViewAction.
        appIndexing.indexLocation(JavaOnlyMap.of("title", "Tech", "url", "https://news.example/tech", "androidActionType", "ReadAction"));
        Action action = FirebaseUserActions.getInstance().getActiveActions().get(0);
        // An "unsupported" page ends the previous action, and it is neither indexed nor given a
        // new action.
        appIndexing.indexLocation(JavaOnlyMap.of("title", "Video", "url", "https://news.example/video", "unsupported", true));

        assertEquals("ViewAction", action.type);
        assertTrue(action.upload);
        assertTrue(FirebaseUserActions.getInstance().getActiveActions().isEmpty());
        assertFalse(FirebaseAppIndex.getInstance().getIndex().containsKey("https://news.example/video"));
    }

    @Test
    public void comScoreStartsForThePublisherAndLabelsBecomeStrings() {
        // Getting the context starts the app, and that start configures Analytics; the
        // configuration read next relies on it.
        AppStart.context();
        List<PublisherConfiguration> clients = Analytics.getConfiguration().getClients();

        // Numbers become strings without a needless ".0" (12.0 gives "12", 1.5 gives "1.5") and
        // booleans become "false"/"true"; the nested map and the array are dropped.
        Map<String, String> labels = RNComScore.getLabelsMap(JavaOnlyMap.of("ns_st_ci", "v1", "ns_st_cl", 12.0,
                "rate", 1.5, "live", false, "nested", new JavaOnlyMap(), "list", new JavaOnlyArray()));

        assertEquals(Map.of("ns_st_ci", "v1", "ns_st_cl", "12", "rate", "1.5", "live", "false"), labels);
        assertTrue(RNComScore.getLabelsMap(null).isEmpty());
        // The publisher client added last is the one the app start registered.
        assertEquals("0", clients.get(clients.size() - 1).getPublisherId());
        // Analytics is started with the application, not an activity.
        assertSame(RuntimeEnvironment.getApplication(), Analytics.getStartedWith());
    }

    @Test
    public void streamSenseDrivesStreamingAnalyticsFromTypePositionAndLabels() throws Exception {
        RNStreamSense streamSense = AppStart.context().getNativeModule(RNStreamSense.class);
        // The module exposes no getter, so the test reaches its StreamingAnalytics through
        // reflection.
        Field field = RNStreamSense.class.getDeclaredField("mStreamingAnalytics");
        field.setAccessible(true);
        StreamingAnalytics streaming = (StreamingAnalytics) field.get(streamSense);

        streamSense.notify("NEW_PLAYBACK_SESSION", null, null);
        // A position starts playback from it (0) before "play"; the ad's type "aa00" maps to
        // mediaType 211, its double length to 15000L, and audio to true.
        streamSense.notify("AD_PLAY", 0, JavaOnlyMap.of("ns_st_ci", "ad1", "ns_st_cl", 15000.0, "ns_st_ty", "aa00"));
        // Captured now, because the PLAY below replaces the metadata with content metadata.
        Map<String, Object> ad = ((AdvertisementMetadata) streaming.getMetadata()).values;
        streamSense.notify("AD_END", null, null);
        // "live-tv" maps to mediaType 113 with audio false, ns_st_ci becomes uniqueId, and other
        // labels such as c3 pass through.
        streamSense.notify("PLAY", 1000, JavaOnlyMap.of("ns_st_ci", "v1", "ns_st_cl", 60000.0, "ns_st_ty", "live-tv", "c3", "news"));
        // A buffer start with a position seeks to 2000 first; PAUSE and RESUME, with no position,
        // add only "pause" and "play".
        streamSense.notify("BUFFER_START", 2000, null);
        streamSense.notify("PAUSE", null, null);
        streamSense.notify("RESUME", null, null);

        assertEquals(List.of("createPlaybackSession", "startFromPosition 0", "play", "end", "startFromPosition 1000", "play",
                "startFromPosition 2000", "bufferStart", "pause", "play"), streaming.getCalls());
        assertEquals(211, ad.get("mediaType"));
        assertEquals(15000L, ad.get("length"));
        assertEquals(true, ad.get("audio"));
        Map<String, Object> content = ((ContentMetadata) streaming.getMetadata()).values;
        assertEquals(113, content.get("mediaType"));
        assertEquals("v1", content.get("uniqueId"));
        assertEquals(false, content.get("audio"));
        assertEquals("news", content.get("c3"));

        // Live radio has no clip length; it is played as audio of length 0.
        streamSense.notify("PLAY", 0, JavaOnlyMap.of("ns_st_ci", "r1", "ns_st_ty", "live-radio"));
        Map<String, Object> radio = ((ContentMetadata) streaming.getMetadata()).values;
        // Even with no clip length the notify still ends in "play".
        assertEquals("play", streaming.getCalls().get(streaming.getCalls().size() - 1));
        assertEquals(0L, radio.get("length"));
        assertEquals(true, radio.get("audio"));
    }
}
