/*
 * React Native UI event that reports a view's new content width and height to JavaScript under the
 * name topContentSizeChange. Coalescing is turned off, so each size change is delivered as its own
 * event.
 */
package com.torlelor.android.plus.bbwebview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopContentSizeChangeEvent extends Event<TopContentSizeChangeEvent> {

    public static final String EVENT_NAME = "topContentSizeChange";
    private static final String EVENT_PARAM_WIDTH_NAME = "width";
    private static final String EVENT_PARAM_HEIGHT_NAME = "height";
    public static final String EVENT_RN_NAME = "onContentSizeChange";

    private final int mWidth;
    private final int mHeight;

    public TopContentSizeChangeEvent(int viewId, int width, int height) {
        super(viewId);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap eventData = Arguments.createMap();
        eventData.putInt(EVENT_PARAM_WIDTH_NAME, mWidth);
        eventData.putInt(EVENT_PARAM_HEIGHT_NAME, mHeight);
        // Sends a map with integer width and height keys, tagged with the view id given to the
        // constructor.
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, eventData);
    }

    @Override
    public short getCoalescingKey() {
        // Zero is never used as a key because canCoalesce returns false.
        return 0;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }
}
