/*
 * Registers the banner ad view type with React Native. It creates a BBDfpBannerView for each
 * instance and exports one direct event for each value of that view's Events enum. It forwards the
 * adData, componentDidUnMount and markVisible props to the view. Each prop setter checks the
 * view's type before casting, so a view of any other type ignores the prop. The string constants
 * name the props and payload keys shared with script code.
 */
package com.torlelor.android.plus.ads;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class BBDfpBannerAdViewManager extends SimpleViewManager<View>
{

    public static final String kAdData = "adData";
    public static final String kComponentDidUnMount = "componentDidUnMount";
    public static final String kAdUnitId = "adUnitId";
    public static final String kValidAdSlotSizes = "validAdSlotSizes";
    public static final String kAdSizesDenylist = "adSizesDenylist";
    public static final String kVisibleContentSize = "visibleContentSize";
    public static final String kCustomParams = "customParams";
    public static final String kPreloadAdPointsAhead = "preloadAdPointsAhead";
    public static final String kContentURL = "contentURL";
    public static final String kContentTags = "contentTags";
    public static final String kPublisherProvidedID = "publisherProvidedID";
    public static final String kIsPersonalizedAdsOptIn = "isPersonalizedAdsOptIn";
    public static final String kCCPAConsentString = "ccpaConsentString";
    public static final String kWidth = "width";
    public static final String kHeight = "height";
    public static final String kAdState = "adState";
    public static final String kAdStateNone = "adStateNone";
    public static final String kAdStateLoaded = "adStateLoaded";
    public static final String kAdStateFailed = "adStateFailed";
    public static final String kIsVisible = "isVisible";
    public static final String kFluid = "fluid";

    public static final String kDistanceToVisible = "distanceToVisible";
    public static final String kIsTablet = "isTablet";

    public static final String kCreativeId = "creativeId";
    public static final String kLineItemId = "lineItemId";

    // registration for custom events
    public static final String EVENT_REGISTRATION_NAME = "registrationName";


    public static final String REACT_CLASS = "BBDfpBannerAd";
    @Override
    public String getName()
    {
        return REACT_CLASS;
    }

    @Override
    public View createViewInstance(ThemedReactContext reactContext)
    {
        return new BBDfpBannerView(reactContext);
    }

    /**
     * Builds one entry per event, keyed by the event's toString and holding a map of
     * "registrationName" to the same string, so a native event named X reaches the script callback
     * prop named X.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (BBDfpBannerView.Events event : BBDfpBannerView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of(EVENT_REGISTRATION_NAME, event.toString()));
        }
        return builder.build();
    }

    /**
     * The map, which may be null, is handed unchanged to the view; how null is handled is decided
     * by the view.
     */
    @ReactProp(name = kAdData)
    public void setAdData(View bannerView, @Nullable ReadableMap adData)
    {
        if (bannerView instanceof BBDfpBannerView) {
            ((BBDfpBannerView) bannerView).setAdData(adData);
        }
    }

    /**
     * The number passed in is ignored. Setting this prop to any value unloads the view's ad, so
     * the same call works whether it carries 0 or anything else.
     */
    @ReactProp(name = kComponentDidUnMount)
    public void setComponentDidUnMount(View bannerView, double alwaysZero)
    {
        if (bannerView instanceof BBDfpBannerView) {
            ((BBDfpBannerView) bannerView).unloadAd();
        }
    }

    /**
     * The map must hold a boolean under "isVisible". Only that value is read from the map and
     * passed to the view; any other keys in the map are ignored.
     */
    @ReactProp(name = "markVisible")
    public void setMarkVisible(View bannerView, ReadableMap visibility)
    {
        if (bannerView instanceof BBDfpBannerView) {
            ((BBDfpBannerView) bannerView).setIsVisible(visibility.getBoolean(kIsVisible));
        }
    }

}
