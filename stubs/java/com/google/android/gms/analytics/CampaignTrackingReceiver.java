// Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver (not
// served by any registry): keeps the install referrer of each INSTALL_REFERRER broadcast in memory.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            // The referrer is only kept in memory here, while the real receiver hands it to the
            // analytics service.
            sReferrer = intent.getStringExtra("referrer");
        }
    }

    public static String getReferrer() {
        return sReferrer;
    }
}
