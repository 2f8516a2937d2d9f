/*
 * Registers the app's native modules and view managers with React Native. createNativeModules
 * builds a new set of modules for the given context on each call and keeps five of them in fields.
 * Of those five, dispose releases only the configuration module, which cuts it off from its data
 * source. Two modules, RNCMP and RNCCPAManager, come from getInstance calls rather than
 * constructors. createViewManagers returns six new view managers that share no state with the
 * modules.
 */
package com.torlelor.android.plus;

import com.torlelor.android.plus.ads.BBDfpBannerAdModuleManager;
import com.torlelor.android.plus.ads.BBDfpBannerAdViewManager;
import com.torlelor.android.plus.ads.RNAdvertisingInfo;
import com.torlelor.android.plus.analytics.RNAppIndexing;
import com.torlelor.android.plus.analytics.RNComScore;
import com.torlelor.android.plus.analytics.RNFabricAnswers;
import com.torlelor.android.plus.analytics.RNStreamSense;
import com.torlelor.android.plus.assetmanager.BundlePicker;
import com.torlelor.android.plus.backgroundtimer.RNBackgroundTimerModule;
import com.torlelor.android.plus.bbwebview.BBReactWebViewManager;
import com.torlelor.android.plus.lotame.RNLotame;
import com.torlelor.android.plus.mediacontrols.RNMediaControlsModule;
import com.torlelor.android.plus.mediaplayer.RNMediaPlayerPlaybackModule;
import com.torlelor.android.plus.mediaplayer.RNMediaPlayerSurfaceViewManager;
import com.torlelor.android.plus.pushnotifications.BBPushNotificationsModule;
import com.torlelor.android.plus.separator.SeparatorManager;
import com.torlelor.android.plus.shareduserdefaults.BBSharedUserDefaults;
import com.torlelor.android.plus.tcfv2.RNCCPAManager;
import com.torlelor.android.plus.tcfv2.RNCMP;
import com.torlelor.android.plus.teldalio.BBReactHorizontalScrollContainerViewManager;
import com.torlelor.android.plus.teldalio.BBReactHorizontalScrollViewManager;
import com.torlelor.android.plus.teldalio.RNTeldaLio;
import com.torlelor.android.plus.twitter.BBTwitterSigninModule;
import com.torlelor.android.plus.visibility.RNUIVisibilityManager;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import io.progresshub.RNProgressHUBModule;

import java.util.ArrayList;
import java.util.List;

public class HorseshoeReactPackage implements ReactPackage {

    /**
     * Each createNativeModules call overwrites these fields, so they always refer to the modules
     * from the most recent call. dispose therefore reaches only the latest configuration module.
     */
    private HorseshoeConfiguration mConfiguration = null;
    private BBDfpBannerAdModuleManager mBBDfpBannerAdManager = null;
    private RNComScore mComScore = null;
    private RNAppIndexing mRNAppIndexing = null;
    private RNProgressHUBModule mRNProgressHUB = null;

    /**
     * Passed unchanged to each HorseshoeConfiguration this package creates. The package itself
     * never queries it.
     */
    private HorseshoeConfiguration.IHorseshoeConfigurationDataSource mHorseshoeConfigurationDataSource;

    public HorseshoeReactPackage(HorseshoeConfiguration.IHorseshoeConfigurationDataSource horseshoeConfigurationDataSource) {
        mHorseshoeConfigurationDataSource = horseshoeConfigurationDataSource;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        // The configuration module shares the data source given to the constructor. That source
        // may be null, in which case lookups return empty maps.
        mConfiguration = new HorseshoeConfiguration(reactContext, mHorseshoeConfigurationDataSource);
        mBBDfpBannerAdManager = new BBDfpBannerAdModuleManager(reactContext);
        mComScore = new RNComScore(reactContext);
        mRNAppIndexing = new RNAppIndexing(reactContext);
        mRNProgressHUB = new RNProgressHUBModule(reactContext);

        // Modules are added in this order, with the five field-held ones first. Each carries the
        // context passed in.
        modules.add(mConfiguration);
        modules.add(mBBDfpBannerAdManager);
        modules.add(mComScore);
        modules.add(mRNAppIndexing);
        modules.add(mRNProgressHUB);

        modules.add(new RNUIVisibilityManager(reactContext));
        modules.add(new BBTwitterSigninModule(reactContext));
        modules.add(new RNAdvertisingInfo(reactContext));
        modules.add(new RNFabricAnswers(reactContext));
        modules.add(new RNBackgroundTimerModule(reactContext));
        modules.add(new RNLotame(reactContext));
        modules.add(new BBSharedUserDefaults(reactContext));
        // These two are obtained through getInstance instead of new. Whether the same object is
        // returned for a later context depends on those methods.
        modules.add(RNCMP.getInstance(reactContext));
        modules.add(RNCCPAManager.getInstance(reactContext));
        // A new StreamingAnalytics object is built and handed to the module on every call.
        modules.add(new RNStreamSense(reactContext, new StreamingAnalytics()));
        modules.add(new BundlePicker(reactContext));
        modules.add(new BBPushNotificationsModule(reactContext));
        modules.add(new RNTeldaLio(reactContext));
        modules.add(new RNMediaPlayerPlaybackModule(reactContext));
        modules.add(new RNMediaControlsModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // View managers take no context and hold no reference back to this package.
        List<ViewManager> viewManagers = new ArrayList<>();

        viewManagers.add(new SeparatorManager());
        viewManagers.add(new BBDfpBannerAdViewManager());
        viewManagers.add(new BBReactWebViewManager());
        viewManagers.add(new BBReactHorizontalScrollContainerViewManager());
        viewManagers.add(new BBReactHorizontalScrollViewManager());
        viewManagers.add(new RNMediaPlayerSurfaceViewManager());

        return viewManagers;
    }

    /**
     * The null check plus clearing the field makes a repeated dispose, or one made before
     * createNativeModules, do nothing.
     */
    public void dispose() {
        if (mConfiguration != null) {
            mConfiguration.dispose();
            mConfiguration = null;
        }
    }
}
