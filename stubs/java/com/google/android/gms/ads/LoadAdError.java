// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (the public API is not
// served by the registry): why an ad did not load.
package com.google.android.gms.ads;

/**
 * Has no getters here, unlike the SDK's getCode and getMessage.
 */
public class LoadAdError {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return mCode + ": " + mMessage;
    }
}
