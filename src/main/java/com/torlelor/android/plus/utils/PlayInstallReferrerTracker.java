package com.torlelor.android.plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * Helper class that handles Google Play Install Referrer
 */
public class PlayInstallReferrerTracker {
    private static final String TAG = "PlayInstallReferrerTracker";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_INSTALL_REFERRER = "install_referrer_attrs";
    private static final boolean DEBUG = false;
    private InstallReferrerClient mReferrerClient;
    private String mReferrerUrl;
    private Context mContext;

    /**
     * Constructor
     * @param context the activity used for tracking
     */
    public PlayInstallReferrerTracker(Context context) {
        mContext = context;
    }

    /**
     * Checks if the current activity is valid and active
     * @return true if the activity is set and not finishing
     */
    private boolean isValidActivity() {
        // The cast requires the context to be an Activity. The ClassCastException otherwise is
        // caught by trackInstallReferrer. After cleanup the context is null, so this stays false
        // for good.
        return mContext != null && !((Activity) mContext).isFinishing();
    }

    /**
     * Tracks install referrer if it wasn't tracked before
     */
    public void trackInstallReferrer() {
        try {
            // A cached referrer skips all work. A referrer saved in preferences by an earlier run
            // means the Play service is not queried again.
            if (isValidActivity() && mReferrerUrl == null) {
                SharedPreferences prefs = mContext.getSharedPreferences(KEY_INSTALL_REFERRER, Context.MODE_PRIVATE);
                mReferrerUrl = prefs.getString(KEY_REFERRER, null);
                if (mReferrerUrl == null) {
                    // The client is only built when nothing is stored yet. It is released in
                    // cleanup.
                    mReferrerClient = InstallReferrerClient.newBuilder(mContext).build();
                    startConnection(prefs);
                } else {
                    /**
                     * Call cleanup here since we don't need this object if we already have install referrer.
                     */
                    cleanup();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error building install referrer client" + e.getMessage());
        }
    }

    /**
     * Start install referrer connection
     * @param prefs preferences where the found referrer is stored
     */
    private void startConnection(final SharedPreferences prefs) {
        if (mReferrerClient != null && isValidActivity()) {
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only an OK response reads the referrer and ends the connection. Other codes
                    // leave the client open until cleanup is called.
                    if (responseCode == InstallReferrerResponse.OK) {
                        try {
                            ReferrerDetails referrerDetails = mReferrerClient.getInstallReferrer();
                            String referrerUrlFound = referrerDetails.getInstallReferrer();

                            // Checked again because the activity may have finished while the
                            // service was connecting. In that case nothing is forwarded or saved,
                            // so a later run asks again.
                            if (isValidActivity()) {
                                Intent intent = new Intent();
                                intent.setAction("com.android.vending.INSTALL_REFERRER");
                                intent.putExtra(KEY_REFERRER, referrerUrlFound);
                                // Hands the referrer to the analytics campaign receiver in the
                                // broadcast form it expects, with the referrer under the
                                // "referrer" extra.
                                new CampaignTrackingReceiver().onReceive(mContext, intent); // send the intent for campaign tracking

                                // Saved only after forwarding succeeds. If the receiver throws,
                                // nothing is stored and a later run retries.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_REFERRER, referrerUrlFound);
                                editor.apply();
                                mReferrerUrl = referrerUrlFound;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "tracking install referrer failed with " + e.getMessage());
                        } finally {
                            // Runs on success and failure alike, dropping the context and ending
                            // the connection.
                            cleanup();
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
    }

    /**
     * A helper method that addresses the InstallReferrerClient
     * object’s lifecycle, making sure you don’t keep the connection
     * open longer than necessary.
     */
    public void cleanup() {
        try {
            // Clearing the context makes isValidActivity false, so this instance never tracks
            // again.
            mContext = null;
            if (mReferrerClient != null) {
                mReferrerClient.endConnection();
                mReferrerClient = null;
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public String toString() {
        return String.format("google play install referrer=%s", mReferrerUrl);
    }

}
