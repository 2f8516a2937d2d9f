/*
 * Tests RNLotame. initializeClient and initializeNetwork must run before behaviour data can be
 * sent or audience data read: an audience lookup made earlier is rejected. After they run, added
 * behaviour pairs are sent through the module's CrowdControl client, held in the private field
 * mCcHttpsClient, and the audience lookup resolves with JSON text.
 */
package com.torlelor.android.plus.lotame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lotame.android.CrowdControl;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNLotameTest {

    @Test
    public void initializedLotameSendsBehaviourDataAndAnswersAudienceDataRejectingBefore() throws Exception {
        RNLotame lotame = AppStart.context().getNativeModule(RNLotame.class);
        List<Object> settled = new ArrayList<>();

        // Made before initialization, so this promise is rejected.
        lotame.getAudienceData(AppStart.promise(settled));
        lotame.initializeClient();
        lotame.initializeNetwork();
        lotame.addBehaviorData("seg", "markets");
        // Sends the collected pair in one batch through the client.
        lotame.sendBehaviorData();
        lotame.getAudienceData(AppStart.promise(settled));

        // The module exposes no getter, so reflection reads the client and what it sent.
        Field client = RNLotame.class.getDeclaredField("mCcHttpsClient");
        client.setAccessible(true);
        // The pair ("seg", "markets") is sent as value first, then key.
        assertArrayEquals(new String[]{"markets", "seg"}, ((CrowdControl) client.get(lotame)).getSentData().get(0));
        assertEquals("rejected E_GET_AUDIENCE_ERROR", settled.get(0));
        // After initialization the lookup resolves with JSON text that holds a "Profile" key.
        assertTrue(((String) settled.get(1)).contains("\"Profile\""));
    }
}
