/*
 * Holds the process-wide file name of the downloaded JS bundle, built from the app version code.
 */
package com.torlelor.android.plus.assetmanager;

import java.util.Locale;

public class BundleFileRule {
    private static final String REMOTE_BUNDLE_FILENAME_FMT = "main.android.%d.jsbundle";
    private static int sAppVersionCode = -1;

    private static String sRemoteBundleFilename;

    /**
     * Must be called before any bundle file operation, or the name stays null. A version code of
     * 42 gives main.android.42.jsbundle.
     */
    public static void setAppVersionCode(int appVersionCode) {
        sAppVersionCode = appVersionCode;
        sRemoteBundleFilename = String.format(Locale.US, REMOTE_BUNDLE_FILENAME_FMT, sAppVersionCode);
    }

    public static String getRemoteBundleFilename() {
        return sRemoteBundleFilename;
    }
}
