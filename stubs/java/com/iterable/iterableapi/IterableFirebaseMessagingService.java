// Stand-in for Iterable's com.iterable.iterableapi.IterableFirebaseMessagingService (not served by
// any registry): keeps the Iterable messages it is handed in memory.
package com.iterable.iterableapi;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class IterableFirebaseMessagingService extends FirebaseMessagingService {

    private static final List<RemoteMessage> sHandledMessages = new ArrayList<>();

    /** Re-registers the device for push with the new token. */
    public static void handleTokenRefresh() {
        IterableApi.registerForPush();
    }

    /** Returns whether the message was an Iterable message ("itbl" in its data) and was kept. */
    public static boolean handleMessageReceived(Context context, RemoteMessage remoteMessage) {
        if (!remoteMessage.getData().containsKey("itbl")) {
            return false;
        }
        // Kept in a static list that is never cleared, instead of being shown as a notification.
        sHandledMessages.add(remoteMessage);
        return true;
    }

    public static List<RemoteMessage> getHandledMessages() {
        return sHandledMessages;
    }
}
