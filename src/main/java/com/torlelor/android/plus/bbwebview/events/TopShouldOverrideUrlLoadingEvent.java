/*
 * React Native UI event that hands a URL to JavaScript under the name topShouldOverrideUrlLoading,
 * carried in a map with a single url key. Coalescing is disabled, so each URL is delivered as its
 * own event.
 */
package com.torlelor.android.plus.bbwebview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopShouldOverrideUrlLoadingEvent extends Event<TopShouldOverrideUrlLoadingEvent> {

    public static final String EVENT_NAME = "topShouldOverrideUrlLoading";
    public static final String EVENT_RN_NAME = "onShouldOverrideUrlLoading";
    private static final String EVENT_PARAM_URL_NAME = "url";

    private final String mUrl;

    public TopShouldOverrideUrlLoadingEvent(int viewId, String url) {
        super(viewId);
        mUrl = url;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString(EVENT_PARAM_URL_NAME, mUrl);
        // The URL is put into the map as given, so a null url arrives in JavaScript as a null
        // value.
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, eventData);
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }
}
