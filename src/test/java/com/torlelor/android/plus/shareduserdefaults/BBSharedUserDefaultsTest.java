/*
 * Checks the shared-defaults native module through the bridge: a string and a boolean are stored
 * without a promise, then read back through promises together with two keys that were never
 * stored, and a suite name is set and read back, all in one call order.
 */
package com.torlelor.android.plus.shareduserdefaults;

import static org.junit.Assert.assertEquals;

import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSharedUserDefaultsTest {

    @Test
    public void storesStringsAndBooleansAnswersNullForMissingKeysAndKeepsTheSuiteName() {
        BBSharedUserDefaults module = AppStart.context().getNativeModule(BBSharedUserDefaults.class);
        List<Object> settled = new ArrayList<>();

        // A null promise is passed to both setters, so they add nothing to settled and every later
        // entry comes from a getter or from the suite-name calls.
        module.setString("edition", "europe", null);
        module.setBoolean("onboarded", true, null);
        module.getString("edition", AppStart.promise(settled));
        module.getBoolean("onboarded", AppStart.promise(settled));
        module.getString("missing", AppStart.promise(settled));
        module.getBoolean("missing", AppStart.promise(settled));
        module.setSuiteName("group.news", AppStart.promise(settled));
        module.getSuiteName(AppStart.promise(settled));

        // One entry per promise, in settle order: the first two nulls are the missing string and
        // the missing boolean, and the third is setSuiteName, whose promise the test expects to
        // resolve with null before getSuiteName returns the name.
        assertEquals(Arrays.asList("europe", true, null, null, null, "group.news"), settled);
    }
}
