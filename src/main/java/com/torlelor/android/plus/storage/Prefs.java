/*
 * Contract for reading and writing a device token and for clearing stored preferences.
 */
package com.torlelor.android.plus.storage;

public interface Prefs {

    String getDeviceToken();

    void setDeviceToken(String token);

    void clear();
}
