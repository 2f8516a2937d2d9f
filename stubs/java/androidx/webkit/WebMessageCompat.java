// Stand-in for androidx.webkit's WebMessageCompat (the library is not served by the registry): a
// message with string data.
package androidx.webkit;

public class WebMessageCompat {
    private final String mData;

    public WebMessageCompat(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
