// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig (not
// served by any registry). There is no config server: a fetch succeeds with no new values unless
// the last one is younger than the given cache expiration, and activate reports whether fetched
// values were waiting.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private long mLastFetchTimeMillis = -1;
    private boolean mHasFetchedValues = false;
    private boolean mIsActivated = false;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        // With an interval of 3600, a fetch 10 minutes after the last one (600000 ms, under
        // 3600000) leaves nothing waiting for activate.
        if (mLastFetchTimeMillis < 0 || now - mLastFetchTimeMillis >= minimumFetchIntervalInSeconds * 1000) {
            mLastFetchTimeMillis = now;
            mHasFetchedValues = true;
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        boolean activated = mHasFetchedValues;
        mHasFetchedValues = false;
        mIsActivated |= activated;
        return Tasks.forResult(activated);
    }

    public synchronized boolean isActivated() {
        return mIsActivated;
    }
}
