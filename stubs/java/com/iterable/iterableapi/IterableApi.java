// Stand-in for Iterable's com.iterable.iterableapi.IterableApi (not served by any registry): keeps
// the context it is given and the push token refreshes it is asked for, in memory.
package com.iterable.iterableapi;

import android.content.Context;

public class IterableApi {

    private static Context sApplicationContext;
    private static int sTokenRefreshCount;

    public static void setContext(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sApplicationContext;
    }

    static void registerForPush() {
        // Only counted here, and no token is sent to Iterable.
        sTokenRefreshCount++;
    }

    public static int getTokenRefreshCount() {
        return sTokenRefreshCount;
    }
}
