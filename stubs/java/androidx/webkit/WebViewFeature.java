// Stand-in for androidx.webkit's WebViewFeature (the library is not served by the registry): the
// platform WebView here offers none of the optional features the library can query.
package androidx.webkit;

public final class WebViewFeature {
    private WebViewFeature() {
    }

    /**
     * The feature is ignored and the answer is always false; the library asks the installed
     * WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
