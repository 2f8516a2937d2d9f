/*
 * Tests BundlePicker, which takes a JS bundle from JS, checks its checksum, writes it to app
 * storage and exposes the file name and checksum as constants. It then restarts the app, through a
 * broadcast, a relaunch of MainActivity and a kill of its own process, so that the host loads the
 * stored bundle. selectLocalBundle deletes the file and restarts the same way. The last test shows
 * that a stored file, if present when the app starts, becomes the host's source in place of the
 * asset bundle.
 */
package com.torlelor.android.plus.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.torlelor.android.plus.AppStart;
import com.torlelor.android.plus.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BundlePickerTest {
    private static final String BUNDLE = "var app = 1;";
    /**
     * The lowercase hex checksum the picker accepts for BUNDLE.
     */
    private static final String BUNDLE_MD5 = "abf106740e50ffd89534a5792e941aae";

    @Test
    public void aBundleWithItsChecksumIsWrittenNamedInTheConstantsAndRestartsTheAppUntilTheLocalOneIsChosen() throws Exception {
        ReactContext context = AppStart.context();
        BundlePicker picker = context.getNativeModule(BundlePicker.class);
        List<Object> settled = new ArrayList<>();

        // The checksum is passed in uppercase and still accepted, so case doesn't matter; the
        // promise resolves with the bundle text itself.
        picker.selectBundleWithData(BUNDLE, BUNDLE_MD5.toUpperCase(), true, AppStart.promise(settled));
        File bundle = context.getFileStreamPath((String) picker.getConstants().get("BUNDLE_NAME"));
        String written = Files.readString(bundle.toPath());
        // Read before selectLocalBundle, which deletes the file; the stored checksum comes back
        // lowercase.
        Object checksum = picker.getConstants().get("BUNDLE_CHECKSUM");
        picker.selectLocalBundle();
        // Lets the restart work posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(BUNDLE), settled);
        assertEquals(BUNDLE, written);
        assertEquals(BUNDLE_MD5, checksum);
        // The restart broadcast is the first intent sent.
        assertEquals("com.torlelor.android.horseshoe.restart",
                shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        Intent launch = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Both flags must be set, so the relaunch replaces the old task instead of stacking on it.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, launch.getFlags() & cleared);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(bundle.exists());
    }

    @Test
    public void aBundleWithABadChecksumIsRejectedAndNotWritten() {
        ReactContext context = AppStart.context();
        BundlePicker picker = context.getNativeModule(BundlePicker.class);
        List<Object> settled = new ArrayList<>();

        // The checksum doesn't match BUNDLE; the promise is rejected with code ERROR, no file is
        // written and the checksum constant stays "".
        picker.selectBundleWithData(BUNDLE, "0123456789abcdef0123456789abcdef", false, AppStart.promise(settled));

        assertEquals(List.of("rejected ERROR"), settled);
        assertFalse(context.getFileStreamPath(BundleFileRule.getRemoteBundleFilename()).exists());
        assertEquals("", picker.getConstants().get("BUNDLE_CHECKSUM"));
    }

    @Test
    public void theHostLoadsADownloadedBundleInPlaceOfTheAssetOne() throws Exception {
        // Written before AppStart.context() so that host start-up finds it; mkdirs is needed
        // because the files directory may not exist yet in a fresh test app.
        File bundle = RuntimeEnvironment.getApplication().getFileStreamPath(BundleFileRule.getRemoteBundleFilename());
        bundle.getParentFile().mkdirs();
        Files.writeString(bundle.toPath(), BUNDLE);

        ReactContext context = AppStart.context();

        // The host's source URL points at the stored file rather than at the asset bundle.
        assertTrue(context.getCatalystInstance().getSourceURL().endsWith(bundle.getPath()));
    }
}
