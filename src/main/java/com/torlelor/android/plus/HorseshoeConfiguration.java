/*
 * Exposes configuration lookups to JavaScript as a native module named HorseshoeConfiguration.
 * JavaScript calls configValuesWithKeys with an array of keys and gets a promise. The promise
 * resolves to whatever map the injected data source returns. Once dispose has cleared the source,
 * it resolves to an empty map instead. getConstants gives JavaScript the key strings to use when
 * reading those results.
 */
package com.torlelor.android.plus;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class HorseshoeConfiguration extends ReactContextBaseJavaModule {

    public static final String REMOTE_CONFIG_FETCH_COMPLETED = "bbRemoteConfigFetchCompleted";
    public static final String IS_ENTERPRISE = "isEnterprise";
    public static final String CDN_MOBAPI = "cdnMobapi";
    public static final String MOBAPI = "mobapi";
    public static final String PREVIEW = "preview";
    public static final String HIDE_THUMBNAILS = "hideThumbnails";

    /**
     * Injected by the owning package and set to null by dispose. After that, lookups resolve an
     * empty map rather than failing.
     */
    private IHorseshoeConfigurationDataSource mDataSource;

    public HorseshoeConfiguration(ReactApplicationContext reactContext, IHorseshoeConfigurationDataSource dataSource) {
        super(reactContext);
        mDataSource = dataSource;
    }

    @Override
    public String getName() {
        return "HorseshoeConfiguration";
    }

    @ReactMethod
    public void configValuesWithKeys(ReadableArray keys, Promise promise) {
        // The promise is always resolved, never rejected, so JavaScript sees an empty map when no
        // source is attached.
        ReadableMap map = (mDataSource != null) ? mDataSource.configValuesWithKeys(keys) : Arguments.createMap();
        promise.resolve(map);
    }

    public void dispose() {
        mDataSource = null;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // The value is the key name itself, so JavaScript reads the entry for isEnterprise by that
        // same string.
        constants.put(IS_ENTERPRISE, IS_ENTERPRISE);
        constants.put("remoteConfigFetchCompletedKey", REMOTE_CONFIG_FETCH_COMPLETED);
        return constants;
    }

    public interface IHorseshoeConfigurationDataSource {
        ReadableMap configValuesWithKeys(ReadableArray keys);
    }
}
