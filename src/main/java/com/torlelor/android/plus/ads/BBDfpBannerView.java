/*
 * Hosts one AdManagerAdView at a time inside a React Native view. setAdData always tears down the
 * previous ad through unloadAd, then builds the request and a fresh ad view and starts the load.
 * The ad listener drives onAdStateChanged, which stores the state and emits onAdStateChange with
 * the rendered size and the creative and line item ids. recordImpression fires once per ad, from
 * whichever of onAdLoaded and setIsVisible(true) comes second. While the view is attached,
 * scrolling recomputes its distance to the visible area, and every event goes out under this
 * view's React tag.
 */
package com.torlelor.android.plus.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torlelor.android.plus.utils.EnvUtils;
import com.torlelor.android.plus.utils.USPrivacyHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * An Ad Manager banner slot. adData loads a banner of the valid slot sizes that are not on the
 * deny list, with the custom targeting, content URL, tags, publisher provided id and consent that
 * it names. The ad's state and the slot's distance to the visible screen are sent to JS as events;
 * the impression is recorded only once the loaded ad is marked visible.
 */
public class BBDfpBannerView extends FrameLayout {

    /**
     * JS receives the ordinal as kAdState (None 0, Loaded 1, Failed 2), so reordering the
     * constants changes what JS reads.
     */
    public enum AdViewState {None, Loaded, Failed}

    /**
     * toString gives the JS event name that sendEvent passes to receiveEvent.
     */
    public enum Events {
        EVENT_AD_STATE_CHANGE("onAdStateChange"),
        EVENT_DISTANCE_TO_VISIBLE_CHANGE("onDistanceToVisibleChange");

        private final String mName;

        Events(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Keys looked up in the ad response's extras to get the ids reported on load.
     */
    private static final String CREATIVE_ID_EXTRA = "creative_id";
    private static final String LINE_ITEM_ID_EXTRA = "line_item_id";

    /**
     * Null before the first setAdData and after unloadAd.
     */
    private AdManagerAdView mAdView;
    private AdViewState mAdState = AdViewState.None;
    private boolean mIsVisible = false;
    /**
     * Set by the first recordImpression and cleared only by unloadAd, so each loaded ad reports at
     * most one impression.
     */
    private boolean mIsImpressionRecorded = false;
    /**
     * Starts at -1, a value the computation never yields, so the first measured distance is always
     * sent.
     */
    private int mDistanceToVisible = -1;

    /**
     * Kept in a field so the instance that onAttachedToWindow adds is the same one that
     * onDetachedFromWindow removes.
     */
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = this::updateDistanceToVisible;

    public BBDfpBannerView(ThemedReactContext reactContext) {
        super(reactContext);
    }

    public AdViewState getAdState() {
        return mAdState;
    }

    /**
     * Replaces any earlier ad with a new one loaded from adData. A null map only unloads.
     */
    public void setAdData(ReadableMap adData) {
        // Unloading first means new adData never leaves the old view or its impression flag
        // behind.
        unloadAd();
        if (adData == null) {
            return;
        }

        AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();
        // Values of other types, such as numbers or booleans, are not sent as targeting.
        ReadableMap customParams = adData.hasKey(BBDfpBannerAdViewManager.kCustomParams) ? adData.getMap(BBDfpBannerAdViewManager.kCustomParams) : null;
        if (customParams != null) {
            ReadableMapKeySetIterator iterator = customParams.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // A string targets one value and a list of strings targets each of them.
                if (customParams.getType(key) == ReadableType.Array) {
                    requestBuilder.addCustomTargeting(key, toStringList(customParams.getArray(key)));
                } else if (customParams.getType(key) == ReadableType.String) {
                    requestBuilder.addCustomTargeting(key, customParams.getString(key));
                }
            }
        }
        String contentUrl = EnvUtils.getString(adData, BBDfpBannerAdViewManager.kContentURL, null);
        if (contentUrl != null) {
            requestBuilder.setContentUrl(contentUrl);
        }
        // Each content tag becomes a keyword; a tags value that is not an array is ignored.
        if (adData.hasKey(BBDfpBannerAdViewManager.kContentTags) && adData.getType(BBDfpBannerAdViewManager.kContentTags) == ReadableType.Array) {
            for (String tag : toStringList(adData.getArray(BBDfpBannerAdViewManager.kContentTags))) {
                requestBuilder.addKeyword(tag);
            }
        }
        String publisherProvidedId = EnvUtils.getString(adData, BBDfpBannerAdViewManager.kPublisherProvidedID, null);
        if (publisherProvidedId != null) {
            requestBuilder.setPublisherProvidedId(publisherProvidedId);
        }
        // Without the opt-in, ads are requested as non-personalized.
        if (!EnvUtils.getBoolean(adData, BBDfpBannerAdViewManager.kIsPersonalizedAdsOptIn, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // The ads SDK reads the CCPA string from the default shared preferences.
        USPrivacyHelper.updateCcpaConsentStringInNativeStorage(
                USPrivacyHelper.getSharedPreferencesForIabSignal((ReactContext) getContext()),
                EnvUtils.getString(adData, BBDfpBannerAdViewManager.kCCPAConsentString, null));

        mAdView = new AdManagerAdView(getContext());
        mAdView.setAdUnitId(EnvUtils.getString(adData, BBDfpBannerAdViewManager.kAdUnitId, null));
        mAdView.setAdSizes(getAdSizes(adData));
        // With manual impressions on, the SDK counts an impression only when recordImpression
        // calls recordManualImpression, so visibility decides when it is counted.
        mAdView.setManualImpressionsEnabled(true);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The state event goes out first. The impression follows at once only if the slot
                // is already visible; otherwise setIsVisible(true) records it later.
                onAdStateChanged(AdViewState.Loaded);
                if (mIsVisible) {
                    recordImpression();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onAdStateChanged(AdViewState.Failed);
            }
        });
        addView(mAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAdView.loadAd(requestBuilder.build());
    }

    public void unloadAd() {
        if (mAdView != null) {
            // destroy releases the ad view before it leaves the hierarchy, and clearing the field
            // makes the next setAdData start from nothing.
            mAdView.destroy();
            removeView(mAdView);
            mAdView = null;
        }
        mAdState = AdViewState.None;
        mIsImpressionRecorded = false;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
        // Becoming visible before the load completes only stores the flag, and onAdLoaded then
        // records the impression.
        if (isVisible && mAdState == AdViewState.Loaded) {
            recordImpression();
        }
    }

    /**
     * Uses the screen density over 160: at 320 dpi, 20 px gives 10 dp.
     */
    public static float pxToDp(int px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Rounds to the nearest pixel: at 420 dpi the factor is 2.625, so 50 dp gives 131.25 and then
     * 131 px.
     */
    private static int dpToPx(int dp, Context context) {
        return Math.round(dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void recordImpression() {
        // The flag makes repeated setIsVisible(true) calls, and a load that completes after the
        // slot became visible, report only one impression.
        if (!mIsImpressionRecorded) {
            mIsImpressionRecorded = true;
            mAdView.recordManualImpression();
        }
    }

    /**
     * The valid slot sizes, or without them the adData width and height, less the deny list; the
     * fluid size is added when fluid is set.
     */
    private static AdSize[] getAdSizes(ReadableMap adData) {
        // For valid sizes [320x50, 300x250], deny list [300x250] and fluid set, the result is
        // [320x50, FLUID]. Width and height are used only when no valid sizes are given, and the
        // deny list applies to them too.
        List<AdSize> adSizes = adData.hasKey(BBDfpBannerAdViewManager.kValidAdSlotSizes)
                ? toAdSizes(adData.getArray(BBDfpBannerAdViewManager.kValidAdSlotSizes))
                : new ArrayList<>();
        if (adSizes.isEmpty() && adData.hasKey(BBDfpBannerAdViewManager.kWidth) && adData.hasKey(BBDfpBannerAdViewManager.kHeight)) {
            adSizes.add(new AdSize(adData.getInt(BBDfpBannerAdViewManager.kWidth), adData.getInt(BBDfpBannerAdViewManager.kHeight)));
        }
        if (adData.hasKey(BBDfpBannerAdViewManager.kAdSizesDenylist)) {
            adSizes.removeAll(toAdSizes(adData.getArray(BBDfpBannerAdViewManager.kAdSizesDenylist)));
        }
        if (EnvUtils.getBoolean(adData, BBDfpBannerAdViewManager.kFluid, false)) {
            adSizes.add(AdSize.FLUID);
        }
        return adSizes.toArray(new AdSize[0]);
    }

    /**
     * Each entry is a {width, height} map in dp.
     */
    private static List<AdSize> toAdSizes(ReadableArray sizes) {
        List<AdSize> adSizes = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            ReadableMap size = sizes.getMap(i);
            adSizes.add(new AdSize(size.getInt(BBDfpBannerAdViewManager.kWidth), size.getInt(BBDfpBannerAdViewManager.kHeight)));
        }
        return adSizes;
    }

    private static List<String> toStringList(ReadableArray array) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private void onAdStateChanged(AdViewState adState) {
        // The state is stored before the event is built, so getAdState already matches what is
        // sent.
        mAdState = adState;
        WritableMap event = createEvent();
        event.putInt(BBDfpBannerAdViewManager.kAdState, adState.ordinal());
        if (adState == AdViewState.Loaded) {
            AdSize adSize = mAdView.getAdSize();
            // A fluid ad takes the slot's width, and its height is left to the creative.
            int width = adSize.isFluid() ? (int) pxToDp(getWidth(), getContext()) : adSize.getWidth();
            int height = adSize.isFluid() ? (int) pxToDp(getHeight(), getContext()) : adSize.getHeight();
            // Both values are in dp: a fluid ad reports the slot's pixel size converted to dp, and
            // a fixed ad reports the AdSize dimensions as given.
            event.putInt(BBDfpBannerAdViewManager.kWidth, width);
            event.putInt(BBDfpBannerAdViewManager.kHeight, height);
            ResponseInfo responseInfo = mAdView.getResponseInfo();
            // Either id is sent as null when the response or its extras are missing, or when the
            // key is absent.
            Bundle responseExtras = responseInfo != null ? responseInfo.getResponseExtras() : null;
            event.putString(BBDfpBannerAdViewManager.kCreativeId, responseExtras != null ? responseExtras.getString(CREATIVE_ID_EXTRA) : null);
            event.putString(BBDfpBannerAdViewManager.kLineItemId, responseExtras != null ? responseExtras.getString(LINE_ITEM_ID_EXTRA) : null);
            if (!adSize.isFluid()) {
                // A fixed-size ad is measured and laid out at its exact pixel size at once,
                // without waiting for a layout pass: 320x50 dp at 440 dpi (factor 2.75) gives
                // 880x137.5, then 880x138 px.
                mAdView.measure(MeasureSpec.makeMeasureSpec(dpToPx(width, getContext()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dpToPx(height, getContext()), MeasureSpec.EXACTLY));
                mAdView.layout(0, 0, mAdView.getMeasuredWidth(), mAdView.getMeasuredHeight());
            }
        }
        sendEvent(Events.EVENT_AD_STATE_CHANGE, event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adding the listener on attach means a scroll anywhere in the view tree recomputes the
        // distance.
        getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener on detach stops reports from a detached view and drops the
        // observer's reference to this view.
        getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onDetachedFromWindow();
    }

    /**
     * The distance in dp from the slot to the window's visible area, 0 while they overlap. Only
     * changes are sent.
     */
    private void updateDistanceToVisible() {
        View rootView = getRootView();
        int[] location = new int[2];
        getLocationInWindow(location);
        int distancePx = 0;
        // Only the vertical position counts, and the root view's height stands for the visible
        // area: with a 2000 px root, a slot whose top is at 2600 px is 600 px away, which is 200
        // dp at 480 dpi.
        if (location[1] > rootView.getHeight()) {
            distancePx = location[1] - rootView.getHeight();
        } else if (location[1] + getHeight() < 0) {
            distancePx = -(location[1] + getHeight());
        }
        // The cast truncates toward zero, so a change of less than a dp sends no event.
        int distanceToVisible = (int) pxToDp(distancePx, getContext());
        if (distanceToVisible != mDistanceToVisible) {
            mDistanceToVisible = distanceToVisible;
            WritableMap event = createEvent();
            event.putInt(BBDfpBannerAdViewManager.kDistanceToVisible, distanceToVisible);
            sendEvent(Events.EVENT_DISTANCE_TO_VISIBLE_CHANGE, event);
        }
    }

    private WritableMap createEvent() {
        WritableMap event = Arguments.createMap();
        // Every event carries whether the smallest screen width is at least 600 dp.
        event.putBoolean(BBDfpBannerAdViewManager.kIsTablet,
                getResources().getConfiguration().smallestScreenWidthDp >= 600);
        return event;
    }

    /**
     * The event is addressed by getId(), this view's React tag, and named by the enum's toString.
     */
    private void sendEvent(Events event, WritableMap payload) {
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), event.toString(), payload);
    }
}
