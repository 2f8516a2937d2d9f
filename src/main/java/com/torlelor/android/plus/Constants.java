/*
 * Holds the app's package name as one shared string constant.
 */
package com.torlelor.android.plus;

public class Constants {
    public static final String PACKAGE_NAME = "com.torlelor.android.plus";
}
