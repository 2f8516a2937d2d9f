/*
 * Exposes a React Native module with no methods, only a constants table. The table maps each
 * banner prop or payload key name to an identical string, plus the numeric codes of three banner
 * load states, so script code can name props and compare states without hard-coding them. The key
 * strings are the same as the ones the view manager declares.
 */
package com.torlelor.android.plus.ads;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class BBDfpBannerAdModuleManager extends ReactContextBaseJavaModule
{
    public BBDfpBannerAdModuleManager(ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    @Override
    public String getName()
    {
        return "BBDfpBannerAdManager";
    }

    /**
     * A new map is built each time this is called; every string key maps to itself, and only the
     * three state entries hold numbers.
     */
    @Override
    public Map<String, Object> getConstants()
    {
        Map<String, Object> constants = new HashMap<>();
        constants.put("componentDidUnMount", "componentDidUnMount");
        constants.put("adData", "adData");
        constants.put("adUnitId", "adUnitId");
        constants.put("validAdSlotSizes", "validAdSlotSizes");
        constants.put("adSizesDenylist", "adSizesDenylist");
        constants.put("visibleContentSize", "visibleContentSize");
        constants.put("customParams", "customParams");
        constants.put("preloadAdPointsAhead", "preloadAdPointsAhead");
        constants.put("contentURL", "contentURL");
        constants.put("contentTags", "contentTags");
        constants.put("publisherProvidedID", "publisherProvidedID");
        constants.put("isPersonalizedAdsOptIn", "isPersonalizedAdsOptIn");
        constants.put("ccpaConsentString", "ccpaConsentString");
        constants.put("width", "width");
        constants.put("height", "height");
        constants.put("adState", "adState");
        // The state codes are enum ordinals, so reordering the AdViewState constants changes the
        // numbers script code receives; for example, if None is declared first, adStateNone is 0.
        constants.put("adStateNone", BBDfpBannerView.AdViewState.None.ordinal());
        constants.put("adStateLoaded", BBDfpBannerView.AdViewState.Loaded.ordinal());
        constants.put("adStateFailed", BBDfpBannerView.AdViewState.Failed.ordinal());
        constants.put("fluid", "fluid");
        return constants;
    }
}
