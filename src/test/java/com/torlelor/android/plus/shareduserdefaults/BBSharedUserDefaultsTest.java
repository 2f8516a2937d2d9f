package com.torlelor.android.plus.shareduserdefaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSharedUserDefaultsTest {
    private final List<Object> mResolved = new ArrayList<>();

    private PromiseImpl promise() {
        return new PromiseImpl(args -> mResolved.add(args[0]), args -> {
            throw new AssertionError("rejected");
        });
    }

    @Test
    public void storesStringsAndBooleansAndAnswersNullForMissingKeys() {
        BBSharedUserDefaults module = new BBSharedUserDefaults(new BridgeReactContext(RuntimeEnvironment.getApplication()));

        module.setString("edition", "europe", null);
        module.setBoolean("onboarded", true, null);
        module.getString("edition", promise());
        module.getBoolean("onboarded", promise());
        module.getString("missing", promise());
        module.getBoolean("missing", promise());

        assertEquals("europe", mResolved.get(0));
        assertEquals(true, mResolved.get(1));
        assertNull(mResolved.get(2));
        assertNull(mResolved.get(3));
    }
}
