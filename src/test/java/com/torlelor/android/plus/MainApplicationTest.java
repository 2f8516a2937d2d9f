/*
 * Checks MainApplication's start-up: the bot-defence SDK gets the production id with automatic
 * request interception off, and remote config is activated. IterableApi holds the application and
 * Fresco is initialized. Out-of-date Play services post one notification, and a staging id saved
 * in default preferences replaces the production id when onCreate runs again.
 */
package com.torlelor.android.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evreren.mobile_sdk.EvreRen;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iterable.iterableapi.IterableApi;
import com.torlelor.android.plus.ads.AdsTest;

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
        // Remote config is activated from the fetch's success listener, on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.perimeter_x_prod_app_id), EvreRen.INSTANCE.getAppId());
        assertFalse(EvreRen.INSTANCE.getPolicy().isRequestsInterceptedAutomaticallyEnabled());
        assertTrue(FirebaseRemoteConfig.getInstance().isActivated());
        assertSame(mApp, IterableApi.getContext());
        assertTrue(Fresco.hasBeenInitialized());
    }

    @Test
    @Config(shadows = AdsTest.ShadowPlayServicesAvailability.class)
    public void outOfDatePlayServicesAtStartPostTheirErrorNotification() throws InterruptedException {
        // The shadow reports that an update is required, so the onCreate run by hand takes the
        // error path.
        AdsTest.ShadowPlayServicesAvailability.sStatus = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        mApp.onCreate();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        // Polls up to 500 times with 10 ms sleeps, about five seconds, because the notification
        // may be posted from another thread.
        for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void aStagingBotDefenceIdStoredInPreferencesWinsAtTheNextStart() {
        // Checked first so the change below can only come from the stored preference.
        assertEquals(mApp.getString(R.string.perimeter_x_prod_app_id), EvreRen.INSTANCE.getAppId());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("kPxStagingApplicationIdKey", "staging-id").commit();
        // Calling onCreate again makes the application read the stored id as a new start would.
        mApp.onCreate();
        assertEquals("staging-id", EvreRen.INSTANCE.getAppId());
    }
}
