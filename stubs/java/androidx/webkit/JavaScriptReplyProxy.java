// Stand-in for androidx.webkit's JavaScriptReplyProxy (the library is not served by the registry).
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
