/*
 * Configures the React Native host: which packages are registered, where the JS bundle is loaded
 * from, and the runtime flags. getPackages starts from the autolinked package list and appends the
 * app's own packages. HorseshoeReactPackage receives a data source that answers every lookup with
 * a map holding only isEnterprise, whatever keys are requested. Developer support is off and the
 * new architecture is on.
 */
package com.torlelor.android.plus;

import android.app.Application;
import android.preference.PreferenceManager;

import com.torlelor.android.plus.assetmanager.BundlePicker;
import com.torlelor.android.plus.parsely.ParselyNativeTrackerPackager;
import com.torlelor.android.plus.evreren.PXBridgePackage;
import com.torlelor.android.plus.storage.Prefs;
import com.torlelor.android.plus.storage.PrefsImpl;
import com.facebook.react.PackageList;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultReactNativeHost;

import java.util.List;

public class HorseshoeReactNativeHost extends DefaultReactNativeHost {
    private Prefs mPrefs;

    /**
     * A method used to initialize the {@link DefaultReactNativeHost}.
     */
    public HorseshoeReactNativeHost(Application application) {
        super(application);
    }

    /**
     * Builds the preference wrapper over the app's default shared preferences on the first call,
     * then returns that same instance on later calls.
     */
    private Prefs getPrefs() {
        if (mPrefs == null) {
            mPrefs = new PrefsImpl(PreferenceManager.getDefaultSharedPreferences(getApplication()));
        }

        return mPrefs;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        HorseshoeConfiguration.IHorseshoeConfigurationDataSource dataSource = new HorseshoeConfiguration.IHorseshoeConfigurationDataSource() {
            @Override
            public ReadableMap configValuesWithKeys(ReadableArray keys) {
                // The requested keys are ignored. Every call builds a fresh map with a single
                // entry.
                WritableMap map = Arguments.createMap();

                // NOTE: isEnterprise will always be false for Horseshoe
                map.putBoolean(HorseshoeConfiguration.IS_ENTERPRISE, false);

                return map;
            }
        };

        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
        packages.add(new HorseshoeReactPackage(dataSource));
        packages.add(new PXBridgePackage());
        packages.add(new ParselyNativeTrackerPackager());

       return packages;
    }

    @Override
    protected String getJSBundleFile() {
        // A bundle downloaded through BundlePicker is loaded in place of the one in the assets.
        String bundleFile = BundlePicker.getJSBundleFile(getApplication());
        // BundlePicker returns null when it has no downloaded bundle, and then the base host's
        // default bundle location is used.
        return bundleFile != null ? bundleFile : super.getJSBundleFile();
    }

    @Override
    protected String getJSMainModuleName() {
        // The JS entry module name the host uses to locate the app's root module.
        return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected boolean isNewArchEnabled() {
        return true;
    }
}
