/*
 * Wraps the map of a user event sent from JavaScript and names the keys used to read it. Each
 * accessor reads the nested payload map and returns one child of it.
 */
package com.torlelor.android.plus.event;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class RNUserEventAttributes {
    /**
     * Key of the child that getListViewPositionMap reads out of the payload.
     */
    private static final String TRACKING_CONTEXT = "trackingContext";

    /**
     * Event type names; the list view one is spelled like a callback name.
     */
    public static final String EVENT_TYPE_NAVIGATE = "navigate";
    public static final String EVENT_TYPE_SCROLL = "scroll";
    public static final String EVENT_TYPE_DISPATCH_MEDIA_STRIP_DATA = "dispatchMediaStripData";
    public static final String EVENT_TYPE_RNLISTVIEW_UPDATE = "onRNListViewUpdate";

    /**
     * Key names for reading the attribute map and its nested maps, including the scroll offset and
     * size entries.
     */
    public static final String PAYLOAD = "payload";
    public static final String NAME = "name";
    public static final String SUB_TYPE = "subtype";
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String SCROLL_CONTENT_OFFSET = "contentOffset";
    public static final String SCROLL_Y = "y";
    public static final String SCROLL_CONTENT_SIZE = "contentSize";
    public static final String SCROLL_LAYOUT_MEASUREMENT = "layoutMeasurement";
    public static final String SCROLL_HEIGHT = "height";
    public static final String LIVE_TV = "liveTV";
    public static final String WATCHLIST = "watchlist";
    public static final String VIEW_ID = "viewId";

    /**
     * Key names for the fields of a card map.
     */
    public static final String V3CARD = "v3Card";
    public static final String INTERNAL_ID = "internalID";
    public static final String ID = "id";
    public static final String AUTHORED_REGION = "authoredRegion";
    public static final String INTERACTIVE = "interactive";
    public static final String LONG_URL = "longURL";
    public static final String SHORT_URL = "shortURL";

    /**
     * Content kind names.
     */
    public static final String ARTICLE = "article";
    public static final String VIDEO = "video";
    public static final String SLIDESHOW = "slideshow";
    public static final String AUDIO_CAST = "audiocast";

    /**
     * Payload keys read by getAllMediaItemsMap and getAllCardsArray.
     */
    public static final String MEDIA_STRIP_DATA = "mediaStripData";
    public static final String ALL_CARDS = "allCards";

    private ReadableMap mReadableMap;

    public RNUserEventAttributes(ReadableMap map) {
        mReadableMap = map;
    }

    public ReadableMap getAttributes() {
        return mReadableMap;
    }

    /**
     * Reads payload.v3Card; no accessor checks that the payload map exists before reading from it.
     */
    public ReadableMap getV3CardMap() {
        return getAttributes().getMap(PAYLOAD).getMap(V3CARD);
    }

    /**
     * Reads payload.allCards as an array rather than a map.
     */
    public ReadableArray getAllCardsArray() {
        return getAttributes().getMap(PAYLOAD).getArray(ALL_CARDS);
    }

    public ReadableMap getAllMediaItemsMap() {
        return getAttributes().getMap(PAYLOAD).getMap(MEDIA_STRIP_DATA);
    }

    /**
     * Reads payload.trackingContext.
     */
    public ReadableMap getListViewPositionMap() { return getAttributes().getMap(PAYLOAD).getMap(TRACKING_CONTEXT); }
}
