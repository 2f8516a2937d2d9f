/*
 * Forwards every broadcast it receives, unchanged, to a newly created Google Analytics
 * CampaignTrackingReceiver, which does all the handling.
 */
package com.torlelor.android.plus.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MyReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
