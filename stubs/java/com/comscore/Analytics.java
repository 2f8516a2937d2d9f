// Stands in for comScore's analytics SDK, whose Java classes hand every call to its native library (which
// cannot load on the JVM): keeps the publishers it is given, whether it started and each foreground change.
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private static final Configuration sConfiguration = new Configuration();
    private static final List<String> sNotifications = new ArrayList<>();
    private static Context sStartedWith;

    public static class Configuration {
        private final List<PublisherConfiguration> mClients = new ArrayList<>();

        public void addClient(PublisherConfiguration client) {
            mClients.add(client);
        }

        public List<PublisherConfiguration> getClients() {
            return mClients;
        }
    }

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    public static void start(Context context) {
        sStartedWith = context;
    }

    public static Context getStartedWith() {
        return sStartedWith;
    }

    public static void notifyEnterForeground() {
        sNotifications.add("enterForeground");
    }

    public static void notifyExitForeground() {
        sNotifications.add("exitForeground");
    }

    public static List<String> getNotifications() {
        return sNotifications;
    }
}
