package com.torlelor.android.plus.notification;

import com.google.firebase.messaging.RemoteMessage;
import com.iterable.iterableapi.IterableFirebaseMessagingService;

import expo.modules.notifications.service.ExpoFirebaseMessagingService;

public class BBPushNotificationListenerService extends ExpoFirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Expo registers the new token first, then Iterable is told to refresh its own copy.
        super.onNewToken(token);

        IterableFirebaseMessagingService.handleTokenRefresh();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //
        // Only payloads carrying the "itbl" key (sent by Iterable) are handled;
        // they are passed to both the Expo service and Iterable.
        //
        if (remoteMessage.getData().containsKey("itbl")) {
            // Messages without "itbl" reach neither Expo nor Iterable.
            super.onMessageReceived(remoteMessage);

            try {
                // An IllegalArgumentException from Iterable is swallowed, so the Expo handling
                // that already ran stands.
                IterableFirebaseMessagingService.handleMessageReceived(this, remoteMessage);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }
}
