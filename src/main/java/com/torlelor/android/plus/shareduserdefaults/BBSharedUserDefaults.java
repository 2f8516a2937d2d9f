/*
 * Exposes string and boolean key-value storage to React Native under the name
 * BBSharedUserDefaults, backed by the application's default SharedPreferences. Each set method
 * writes through an editor and resolves its promise with null. Each get resolves with the stored
 * value, or null when the key is absent. The suite name is kept in memory only and has its own
 * setter and getter; reads and writes use the default preferences whatever it holds.
 */
package com.torlelor.android.plus.shareduserdefaults;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BBSharedUserDefaults extends ReactContextBaseJavaModule {

  /**
   * Held only in this module instance, so it resets whenever a new instance is created.
   */
  private String mPreferencesName = "horseshoe";

  private SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
  }

  public BBSharedUserDefaults(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "BBSharedUserDefaults";
  }

  @ReactMethod
  public void setString(String key, String value, Promise promise) {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putString(key, value);
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // following getString already sees the new value.
    editor.apply();

    if (promise != null) {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void getString(String key, Promise promise) {
    promise.resolve(getPreferences().getString(key, null));
  }

  @ReactMethod
  public void setBoolean(String key, boolean value, Promise promise) {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean(key, value);
    editor.apply();

    if (promise != null) {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void getBoolean(String key, Promise promise) {
    // The contains check lets JavaScript tell an unset key (null) from a stored false.
    if (!getPreferences().contains(key)) {
      promise.resolve(null);
      return;
    }

    promise.resolve(getPreferences().getBoolean(key, false));
  }

  @ReactMethod
  public void setSuiteName(String suiteName, Promise promise) {
    mPreferencesName = suiteName;
    promise.resolve(null);
  }

  @ReactMethod
  public void getSuiteName(Promise promise) {
    promise.resolve(mPreferencesName);
  }
}
