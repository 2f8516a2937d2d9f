/*
 * Tests the BBReactWebView view manager. A source prop with a uri loads that URL, and one with
 * html loads it as data. The view reports size changes to JS as topContentSizeChange, and its
 * WebViewClient hands each navigation to JS as topShouldOverrideUrlLoading, returning true so the
 * web view doesn't follow the link itself. Events are read back from JsEventLog.
 */
package com.torlelor.android.plus.bbwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.standin.JsEventLog;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BBReactWebViewManagerTest {

    /**
     * Creates the view under tag 2 in a ThemedReactContext on the current activity, then applies
     * source as a single prop update, which triggers the load.
     */
    private static WebView webView(JavaOnlyMap source) {
        ReactContext context = AppStart.context();
        ViewManager manager = AppStart.host().getViewManager("BBReactWebView");
        WebView view = (WebView) manager.createView(2, new ThemedReactContext((ReactApplicationContext) context, context.getCurrentActivity(), null, -1), null, null, null);
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("source", source)));
        return view;
    }

    @Test
    public void webViewReportsItsContentSizeAndHandsUrlsToJavaScript() throws Exception {
        WebView view = webView(JavaOnlyMap.of("uri", "https://news.example/story"));
        // A main-frame GET to another page, answered by hand because the interface has no stock
        // implementation here.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://news.example/next"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };

        // Laid out at 300 x 200 (Robolectric's web view has no frame of its own, so its size change is called).
        Method sizeChanged = View.class.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
        sizeChanged.setAccessible(true);
        // onSizeChanged is protected on View, so reflection calls it with new 300 x 200 and old 0
        // x 0.
        sizeChanged.invoke(view, 300, 200, 0, 0);
        // The client comes from the view manager; its answer decides whether the web view
        // navigates itself.
        boolean overridden = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);

        // The last loaded URL is still the story, since the override kept the web view from
        // loading the next page.
        assertEquals("https://news.example/story", shadowOf(view).getLastLoadedUrl());
        assertEquals(JavaOnlyMap.of("width", 300, "height", 200), JsEventLog.named("topContentSizeChange").get(0).data());
        assertTrue(overridden);
        // JS receives the requested URL and decides what to do with it.
        assertEquals(JavaOnlyMap.of("url", "https://news.example/next"), JsEventLog.named("topShouldOverrideUrlLoading").get(0).data());
    }

    @Test
    public void anHtmlSourceIsLoadedAsData() {
        WebView view = webView(JavaOnlyMap.of("html", "<p>Markets</p>"));

        // Html goes through loadDataWithBaseURL, not loadUrl.
        assertEquals("<p>Markets</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }
}
