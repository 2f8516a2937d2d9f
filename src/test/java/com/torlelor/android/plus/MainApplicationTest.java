package com.torlelor.android.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.evreren.mobile_sdk.EvreRen;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iterable.iterableapi.IterableApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpTheSdksWithTheProductionBotDefenceIdAndActivatesRemoteConfig() {
        assertEquals(mApp.getString(R.string.perimeter_x_prod_app_id), EvreRen.INSTANCE.getAppId());
        assertFalse(EvreRen.INSTANCE.getPolicy().isRequestsInterceptedAutomaticallyEnabled());
        assertTrue(FirebaseRemoteConfig.getInstance().isActivated());
        assertSame(mApp, IterableApi.getContext());
        assertTrue(Fresco.hasBeenInitialized());
    }

    @Test
    public void aStagingBotDefenceIdStoredInPreferencesWinsAtTheNextStart() {
        assertEquals(mApp.getString(R.string.perimeter_x_prod_app_id), EvreRen.INSTANCE.getAppId());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("kPxStagingApplicationIdKey", "staging-id").commit();
        mApp.onCreate();
        assertEquals("staging-id", EvreRen.INSTANCE.getAppId());
    }
}
