// Stand-in for Expo notifications' expo.modules.notifications.service.ExpoFirebaseMessagingService
// (not served by any registry): keeps the latest push token and the received messages in memory.
package expo.modules.notifications.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class ExpoFirebaseMessagingService extends FirebaseMessagingService {

    private static String sToken;
    private static final List<RemoteMessage> sReceivedMessages = new ArrayList<>();

    @Override
    public void onNewToken(String token) {
        sToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sReceivedMessages.add(remoteMessage);
    }

    public static String getToken() {
        return sToken;
    }

    public static List<RemoteMessage> getReceivedMessages() {
        return sReceivedMessages;
    }
}
