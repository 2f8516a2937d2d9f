/*
 * Lets JavaScript install a downloaded JS bundle after an MD5 check, discard it by deleting the
 * file, and request an app restart through a broadcast. The bundle lives in app-private storage
 * under the name from BundleFileRule, so setAppVersionCode must run first. The static overloads
 * let native code use the same file without a module instance. getConstants exports the file name
 * and the checksum of whatever bundle is already on disk.
 */
package com.torlelor.android.plus.assetmanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.torlelor.android.plus.utils.FileUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class BundlePicker extends ReactContextBaseJavaModule {
    private static final String BUNDLE_NAME_KEY = "BUNDLE_NAME";
    private static final String BUNDLE_CHECKSUM_KEY = "BUNDLE_CHECKSUM";

    public BundlePicker(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BundlePicker";
    }

    private void writeToFile(String data, Context context) throws IOException {
        // MODE_PRIVATE replaces any existing file instead of appending. Try-with-resources closes
        // the stream even when write fails.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(BundleFileRule.getRemoteBundleFilename(), Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder())) {
            outputStreamWriter.write(data);
        }
    }

    @ReactMethod
    public void selectBundleWithData(String data, String checkSum, Boolean restartImmediately, Promise promise) {
        try {
            // Hashes the UTF-8 bytes, the same encoding writeToFile writes, so the checksum
            // describes the exact file contents. A null checksum makes validate return false,
            // which leads to rejection.
            final boolean checkSumValidated = MD5Validator.validate(data.getBytes("UTF-8"), checkSum);

            if (checkSumValidated) {
                writeToFile(data, getReactApplicationContext());
                promise.resolve(data);
            } else {
                promise.reject("ERROR", "Checksum validation failed", new Exception());
            }

            // A restart happens only after the file is written and the promise resolved. A failed
            // checksum never restarts the app.
            if (checkSumValidated && restartImmediately) {
                restartAppImmediately();
            }
        } catch (IOException e) {
            promise.reject("ERROR", "Failed to write bundle file", e);
        }
    }

    @ReactMethod
    public void restartAppImmediately() {
        restartAppImmediately(getReactApplicationContext());
    }

    /**
     * Simulate manual app relaunch
     */
    public static void restartAppImmediately(ContextWrapper wrapper) {
        // Only sends this broadcast action; the restart itself depends on whichever receiver
        // handles it.
        wrapper.sendBroadcast(new Intent("com.torlelor.android.horseshoe.restart"));
    }

    @ReactMethod
    public void selectLocalBundle() {
        // The boolean from deleteDownloadedFile is not passed back to JavaScript.
        deleteDownloadedFile(getReactApplicationContext());
    }

    public static boolean deleteDownloadedFile(ContextWrapper wrapper) {
        // Returns true whenever the path was valid, without checking the result of deleteFile.
        if (FileUtil.isValidFilePath(getJSBundleFile(wrapper))) {
            wrapper.deleteFile(BundleFileRule.getRemoteBundleFilename());
            return true;
        }

        return false;
    }

    public String getBundleChecksum() {
        return getBundleChecksum(getReactApplicationContext());
    }

    public static String getBundleChecksum(ContextWrapper wrapper) {
        String checkSum = null;
        // Any failure, such as the file not existing, is swallowed, so a missing bundle reports an
        // empty string instead of null.
        try {
            checkSum = MD5Validator.computeFileChecksum(wrapper.openFileInput(BundleFileRule.getRemoteBundleFilename()));
        } catch (Exception e) {
        }

        return checkSum != null ? checkSum : "";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(BUNDLE_NAME_KEY, BundleFileRule.getRemoteBundleFilename());
        // Computed when the constants are read, so the value reflects the file on disk at that
        // moment.
        constants.put(BUNDLE_CHECKSUM_KEY, getBundleChecksum());
        return constants;
    }

    /**
     * This is where we retrieve available bundle file from application local storage
     */
    public static String getJSBundleFile(ContextWrapper wrapper) {
        // Returns null whenever FileUtil.isValidFilePath rejects the path, so callers must handle
        // null.
        final String path = wrapper.getFileStreamPath(BundleFileRule.getRemoteBundleFilename()).getAbsolutePath();
        return FileUtil.isValidFilePath(path) ? path : null;
    }
}
