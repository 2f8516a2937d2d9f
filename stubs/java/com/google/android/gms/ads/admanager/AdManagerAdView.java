// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdView (the public
// API is not served by the registry). There is no ad server: it keeps the request it is handed, and
// a load reports, on the main thread, a loaded ad of the first requested size, or a failure when
// the ad unit id or the sizes are missing. Manual impressions are counted.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class AdManagerAdView extends ViewGroup {

    private String mAdUnitId;
    private AdSize[] mAdSizes = new AdSize[0];
    private AdSize mAdSize;
    private AdListener mAdListener;
    private AdManagerAdRequest mLastRequest;
    private ResponseInfo mResponseInfo;
    private boolean mManualImpressionsEnabled;
    private int mManualImpressionCount;
    private boolean mIsDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    /**
     * This can be set again here, while the SDK lets the ad unit id be set only once.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public AdSize[] getAdSizes() {
        return mAdSizes;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        mManualImpressionsEnabled = enabled;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public AdManagerAdRequest getLastRequest() {
        return mLastRequest;
    }

    public int getManualImpressionCount() {
        return mManualImpressionCount;
    }

    public void loadAd(AdManagerAdRequest request) {
        mLastRequest = request;
        // No request goes out. The posted task fakes a fill with the first size, so a test must
        // idle the main looper before it sees the callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mIsDestroyed || mAdListener == null) {
                return;
            }
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                mAdListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "The ad unit id is empty"));
            } else if (mAdSizes.length == 0) {
                mAdListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "No ad size was requested"));
            } else {
                mAdSize = mAdSizes[0];
                mResponseInfo = new ResponseInfo(new Bundle());
                mAdListener.onAdLoaded();
            }
        });
    }

    public void recordManualImpression() {
        if (mManualImpressionsEnabled && mResponseInfo != null) {
            mManualImpressionCount++;
            if (mAdListener != null) {
                mAdListener.onAdImpression();
            }
        }
    }

    public void destroy() {
        mIsDestroyed = true;
        mAdListener = null;
    }

    /**
     * Empty here, so no child view is laid out.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
