// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter (not served by the
// registry): the key under which a request's Google network extras (such as "npa") are kept.
package com.google.ads.mediation.admob;

/**
 * An empty class here, unlike the SDK's mediation adapter.
 */
public final class AdMobAdapter {
}
