// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the public API is not
// served by the registry): the callbacks of a banner's ad load.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdOpened, onAdClosed and onAdClicked.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }
}
