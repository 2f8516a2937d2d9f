/*
 * createViewInstance builds a BBReactWebView with JavaScript on and a client that turns every
 * navigation request into a TopShouldOverrideUrlLoadingEvent. The source prop loads a URI or an
 * HTML string, and the view reports each size change as a TopContentSizeChangeEvent. Both events
 * go through dispatchEvent, which finds the dispatcher for the view's React tag.
 * getExportedCustomDirectEventTypeConstants maps the event names to the props that JS registers.
 */
package com.torlelor.android.plus.bbwebview;

import android.annotation.SuppressLint;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlelor.android.plus.bbwebview.events.TopContentSizeChangeEvent;
import com.torlelor.android.plus.bbwebview.events.TopShouldOverrideUrlLoadingEvent;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * View manager for the "BBReactWebView" component: a web view that loads the given source and
 * reports its size changes and the URLs it is asked to load to JS, which decides on navigation.
 */
public class BBReactWebViewManager extends SimpleViewManager<WebView> {

    /**
     * The component name JS uses for this view.
     */
    public static final String REACT_CLASS = "BBReactWebView";
    private static final String EVENT_REGISTRATION_NAME = "registrationName";
    private static final String SOURCE_URI = "uri";
    private static final String SOURCE_HTML = "html";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = new BBReactWebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The web view does not load the URL itself; JS gets it and decides what to do.
                dispatchEvent(view, new TopShouldOverrideUrlLoadingEvent(view.getId(), request.getUrl().toString()));
                // Returning true cancels the load, so the page stays as it is until JS acts, for
                // instance by setting a new source.
                return true;
            }
        });
        return webView;
    }

    /**
     * Loads {uri} or, without one, the {html} string. Other values leave the page as it is.
     */
    @ReactProp(name = "source")
    public void setSource(WebView view, @Nullable ReadableMap source) {
        if (source == null) {
            return;
        }
        // The uri wins when both keys are present.
        if (source.hasKey(SOURCE_URI)) {
            view.loadUrl(source.getString(SOURCE_URI));
        } else if (source.hasKey(SOURCE_HTML)) {
            // The HTML is loaded with no base URL and no history URL.
            view.loadDataWithBaseURL(null, source.getString(SOURCE_HTML), "text/html", "UTF-8", null);
        }
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each top-level event name maps to the registration name of the JS prop that receives it,
        // delivered as a direct event to this view's component only.
        return MapBuilder.of(
                TopContentSizeChangeEvent.EVENT_NAME,
                MapBuilder.of(EVENT_REGISTRATION_NAME, TopContentSizeChangeEvent.EVENT_RN_NAME),
                TopShouldOverrideUrlLoadingEvent.EVENT_NAME,
                MapBuilder.of(EVENT_REGISTRATION_NAME, TopShouldOverrideUrlLoadingEvent.EVENT_RN_NAME));
    }

    private static void dispatchEvent(WebView webView, Event event) {
        EventDispatcher eventDispatcher =
                UIManagerHelper.getEventDispatcherForReactTag((ReactContext) webView.getContext(), webView.getId());
        // With no dispatcher for the tag, the event is dropped rather than queued.
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(event);
        }
    }

    /**
     * Reports every change of its size to JS.
     */
    private static class BBReactWebView extends WebView {

        BBReactWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The event is dispatched after super on every change, with no check for repeated
            // sizes.
            dispatchEvent(this, new TopContentSizeChangeEvent(getId(), w, h));
        }
    }
}
