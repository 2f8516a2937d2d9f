// Stands in for React Native's native engine under Robolectric: the UI manager and event dispatcher
// of a running instance. Views are found by their tag (the view id React Native gives them) in the
// host's surfaces and the current activity; view events go to JavaScript, that is to JsEventLog.
package com.facebook.react.standin;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UIManagerListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.BatchEventDispatchedListener;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherListener;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.uimanager.events.RCTModernEventEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineUIManager implements UIManager, EventDispatcher {
    private final ReactContext mContext;
    private final EngineReactHost mHost;
    private final List<EventDispatcherListener> mListeners = new CopyOnWriteArrayList<>();

    EngineUIManager(ReactContext context, EngineReactHost host) {
        mContext = context;
        mHost = host;
    }

    @Override
    public View resolveView(int reactTag) {
        // This searches Android view ids in the surfaces' roots and then in the current activity's
        // window. React Native's Fabric manager looks tags up in its own mounting registry. Here
        // any view whose id equals the tag is found.
        for (EngineReactSurface surface : mHost.getSurfaces()) {
            View view = surface.getView().findViewById(reactTag);
            if (view != null) return view;
        }
        Activity activity = mContext.getCurrentActivity();
        return activity == null ? null : activity.getWindow().getDecorView().findViewById(reactTag);
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return this;
    }

    @Override
    public void receiveEvent(int reactTag, String eventName, WritableMap event) {
        mContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactTag, eventName, event);
    }

    @Override
    public void receiveEvent(int surfaceId, int reactTag, String eventName, WritableMap event) {
        receiveEvent(reactTag, eventName, event);
    }

    @Override
    public void dispatchEvent(Event event) {
        for (EventDispatcherListener listener : mListeners) {
            listener.onEventDispatch(event);
        }
        event.dispatch(mContext.getJSModule(RCTEventEmitter.class));
    }

    @Override
    public void dispatchAllEvents() {
    }

    @Override
    public void addListener(EventDispatcherListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventDispatcherListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void addBatchEventDispatchedListener(BatchEventDispatchedListener listener) {
    }

    @Override
    public void removeBatchEventDispatchedListener(BatchEventDispatchedListener listener) {
    }

    @Override
    public void registerEventEmitter(int uiManagerType, RCTEventEmitter eventEmitter) {
    }

    @Override
    public void registerEventEmitter(int uiManagerType, RCTModernEventEmitter eventEmitter) {
    }

    @Override
    public void unregisterEventEmitter(int uiManagerType) {
    }

    @Override
    public void onCatalystInstanceDestroyed() {
        mListeners.clear();
    }

    @Override
    public void initialize() {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public String resolveCustomDirectEventName(String eventName) {
        return eventName;
    }

    @Override
    public void profileNextBatch() {
    }

    @Override
    public Map<String, Long> getPerformanceCounters() {
        return new HashMap<>();
    }

    @Override
    public <T extends View> int addRootView(T rootView, WritableMap initialProps) {
        throw new UnsupportedOperationException("addRootView");
    }

    @Override
    public <T extends View> int startSurface(T rootView, String moduleName, WritableMap initialProps, int widthMeasureSpec, int heightMeasureSpec) {
        throw new UnsupportedOperationException("startSurface");
    }

    @Override
    public void stopSurface(int surfaceId) {
        throw new UnsupportedOperationException("stopSurface");
    }

    @Override
    public void updateRootLayoutSpecs(int rootTag, int widthMeasureSpec, int heightMeasureSpec, int offsetX, int offsetY) {
    }

    @Override
    public void dispatchCommand(int reactTag, int commandId, ReadableArray commandArgs) {
        // This throws, where React Native passes the command to the view's manager.
        throw new UnsupportedOperationException("dispatchCommand");
    }

    @Override
    public void dispatchCommand(int reactTag, String commandId, ReadableArray commandArgs) {
        throw new UnsupportedOperationException("dispatchCommand");
    }

    @Override
    public void synchronouslyUpdateViewOnUIThread(int reactTag, ReadableMap props) {
        throw new UnsupportedOperationException("synchronouslyUpdateViewOnUIThread");
    }

    @Override
    public void sendAccessibilityEvent(int reactTag, int eventType) {
        View view = resolveView(reactTag);
        if (view != null) view.sendAccessibilityEvent(eventType);
    }

    @Override
    public void addUIManagerEventListener(UIManagerListener listener) {
    }

    @Override
    public void removeUIManagerEventListener(UIManagerListener listener) {
    }

    @Override
    public void markActiveTouchForTag(int surfaceId, int reactTag) {
    }

    @Override
    public void sweepActiveTouchForTag(int surfaceId, int reactTag) {
    }
}
