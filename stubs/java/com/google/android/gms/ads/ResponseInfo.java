// Stand-in for Google Mobile Ads' com.google.android.gms.ads.ResponseInfo (the public API is not
// served by the registry): the id and extras of an ad response.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {

    private final String mResponseId;
    private final Bundle mResponseExtras;

    public ResponseInfo(String responseId, Bundle responseExtras) {
        mResponseId = responseId;
        mResponseExtras = responseExtras;
    }

    public String getResponseId() {
        return mResponseId;
    }

    public Bundle getResponseExtras() {
        return mResponseExtras;
    }
}
