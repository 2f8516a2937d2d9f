/*
 * Checks how the push listener service fans out work. A new token must become Expo's stored token
 * and raise Iterable's refresh count by one. Every incoming message must reach Expo in the order
 * received, while only the message carrying an itbl data key also reaches Iterable.
 */
package com.torlelor.android.plus.notification;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.iterable.iterableapi.IterableApi;
import com.iterable.iterableapi.IterableFirebaseMessagingService;

import expo.modules.notifications.service.ExpoFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBPushNotificationListenerServiceTest {

    @Test
    public void newTokenGoesToExpoAndIterableAndOnlyIterableMessagesGoToBoth() {
        BBPushNotificationListenerService service = Robolectric.buildService(BBPushNotificationListenerService.class).create().get();
        // The refresh count is static and may already be non-zero from earlier tests, so the check
        // is relative.
        int refreshes = IterableApi.getTokenRefreshCount();
        service.onNewToken("new-token");
        assertEquals("new-token", ExpoFirebaseMessagingService.getToken());
        assertEquals(refreshes + 1, IterableApi.getTokenRefreshCount());

        List<RemoteMessage> expo = ExpoFirebaseMessagingService.getReceivedMessages();
        List<RemoteMessage> iterable = IterableFirebaseMessagingService.getHandledMessages();
        // The message lists are static and keep growing across tests, so only entries added after
        // these sizes are compared.
        int expoBefore = expo.size();
        int iterableBefore = iterable.size();
        RemoteMessage campaign = new RemoteMessage.Builder("sender@fcm").addData("itbl", "{}").build();
        RemoteMessage other = new RemoteMessage.Builder("sender@fcm").addData("body", "other").build();
        service.onMessageReceived(other);
        service.onMessageReceived(campaign);
        assertEquals(List.of(other, campaign), expo.subList(expoBefore, expo.size()));
        assertEquals(List.of(campaign), iterable.subList(iterableBefore, iterable.size()));
    }
}
