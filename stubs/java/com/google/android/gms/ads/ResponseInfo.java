// Stand-in for Google Mobile Ads' com.google.android.gms.ads.ResponseInfo (the public API is not
// served by the registry): the extras of an ad response.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {

    private final Bundle mResponseExtras;

    public ResponseInfo(Bundle responseExtras) {
        mResponseExtras = responseExtras;
    }

    public Bundle getResponseExtras() {
        return mResponseExtras;
    }
}
