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
        // Every payload goes to the Expo service; those carrying the "itbl" key (sent by
        // Iterable) go to Iterable too.
        //
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().containsKey("itbl")) {
            try {
                // An IllegalArgumentException from Iterable is swallowed, so the Expo handling
                // that already ran stands.
                IterableFirebaseMessagingService.handleMessageReceived(this, remoteMessage);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }
}
