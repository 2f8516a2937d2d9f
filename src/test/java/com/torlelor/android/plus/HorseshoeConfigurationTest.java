/*
 * Checks that HorseshoeConfiguration answers isEnterprise as false while its package is live, and
 * with an empty map after every HorseshoeReactPackage on the host is disposed. It also checks that
 * its constants and two other native modules are registered.
 */
package com.torlelor.android.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.torlelor.android.plus.twitter.BBTwitterSigninModule;

import io.progresshub.RNProgressHUBModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorseshoeConfigurationTest {

    @Test
    public void configurationAnswersNotEnterpriseUntilThePackageIsDisposed() {
        ReactContext context = AppStart.context();
        HorseshoeConfiguration configuration = context.getNativeModule(HorseshoeConfiguration.class);
        List<Object> settled = new ArrayList<>();

        // AppStart.promise adds each resolved value in order, so index 0 holds the answer before
        // disposal and index 1 the answer after it.
        configuration.configValuesWithKeys(JavaOnlyArray.of("isEnterprise"), AppStart.promise(settled));
        for (Object reactPackage : AppStart.host().getPackages()) {
            if (reactPackage instanceof HorseshoeReactPackage) ((HorseshoeReactPackage) reactPackage).dispose();
        }
        configuration.configValuesWithKeys(JavaOnlyArray.of("isEnterprise"), AppStart.promise(settled));

        assertEquals(JavaOnlyMap.of("isEnterprise", false), settled.get(0));
        assertEquals(new JavaOnlyMap(), settled.get(1));
        // This constant maps to the key's own name, a string, not to the boolean the promise
        // returned.
        assertEquals("isEnterprise", configuration.getConstants().get("isEnterprise"));
        assertEquals("bbRemoteConfigFetchCompleted", configuration.getConstants().get("remoteConfigFetchCompletedKey"));
        assertNotNull(context.getNativeModule(RNProgressHUBModule.class));
        assertNotNull(context.getNativeModule(BBTwitterSigninModule.class));
    }
}
