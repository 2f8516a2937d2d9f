/*
 * Tests PXBridge over the EvreRen SDK. Staging mode restarts the SDK with the staging app id from
 * the string resources and stores that id in the default shared preferences; turning it off goes
 * back to the production id and removes the stored key. getHttpHeaders gives JS the current app
 * id. verifyResponse resolves at once for a response that isn't a block; for a 403 it waits until
 * the SDK delegate reports that the challenge was solved or cancelled.
 */
package com.torlelor.android.plus.evreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evreren.mobile_sdk.EvreRen;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.torlelor.android.plus.AppStart;
import com.torlelor.android.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PXBridgeTest {

    @Test
    public void stagingModeRestartsTheSdkWithTheStagingIdAndKeepsItUntilProductionIsChosen() {
        ReactContext context = AppStart.context();
        PXBridge bridge = context.getNativeModule(PXBridge.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Object> settled = new ArrayList<>();

        bridge.setStagingServerModeEnabled(true);
        String stagingAppId = EvreRen.INSTANCE.getAppId();
        // The stored id is what keeps staging mode chosen, and it is read back on later starts
        // until production is chosen.
        String storedId = preferences.getString(PXBridge.kPxStagingApplicationIdKey, null);
        // Turning staging off restarts the SDK with the production id and removes the stored key.
        bridge.setStagingServerModeEnabled(false);
        bridge.getHttpHeaders(AppStart.promise(settled));

        assertEquals(context.getString(R.string.perimeter_x_staging_app_id), stagingAppId);
        assertEquals(stagingAppId, storedId);
        assertEquals(context.getString(R.string.perimeter_x_prod_app_id), EvreRen.INSTANCE.getAppId());
        assertFalse(preferences.contains(PXBridge.kPxStagingApplicationIdKey));
        // The X-PX-APP-ID header follows whichever id the SDK currently runs with.
        assertEquals(EvreRen.INSTANCE.getAppId(), ((ReadableMap) settled.get(0)).getString("X-PX-APP-ID"));
    }

    @Test
    public void verifyResponseResolvesNotABlockAtOnceAndABlockWithTheChallengeResult() {
        PXBridge bridge = AppStart.context().getNativeModule(PXBridge.class);
        List<Object> settled = new ArrayList<>();

        // Status 200 is not a block, so this promise resolves "NotPXBlock" at once.
        bridge.verifyResponse("https://news.example/api", 200.0, AppStart.promise(settled));
        // Status 403 leaves this promise pending until the delegate reports how the challenge
        // ended, so only one promise has settled here.
        bridge.verifyResponse("https://news.example/api", 403.0, AppStart.promise(settled));
        int settledBeforeChallenge = settled.size();
        // Solving the challenge resolves the pending 403 promise with "success".
        EvreRen.INSTANCE.getDelegate().evrerenChallengeSolvedHandler(null);
        bridge.verifyResponse("https://news.example/api", 403.0, AppStart.promise(settled));
        // Cancelling the challenge rejects the second pending 403 promise.
        EvreRen.INSTANCE.getDelegate().evrerenChallengeCancelledHandler(null);

        assertEquals(1, settledBeforeChallenge);
        assertEquals(List.of("NotPXBlock", "success"), settled.subList(0, 2));
        assertTrue(((String) settled.get(2)).startsWith("rejected"));
    }
}
