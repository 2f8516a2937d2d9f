/*
 * Creates the consent library builder shared by the activity and the manager, filled with fixed
 * account, property and privacy manager settings and the targeting parameter type set to CCPA.
 * Callers add their own callbacks and then call build.
 */
package com.torlelor.android.plus.tcfv2;

import android.app.Activity;
import android.util.Log;

import com.sourcepoint.ccpa_cmplibrary.CCPAConsentLib;
import com.sourcepoint.ccpa_cmplibrary.ConsentLibBuilder;

class CCPALibHelper {
  private static final String TAG = "CCPALibHelper";

  // Sourcepoint account and property configuration
  private static final Integer sAccountId = 0;
  private static final String sProperty = "YOUR_PROPERTY_NAME";
  private static final Integer sPropertyId = 0;
  private static final String sPMId = "YOUR_PRIVACY_MANAGER_ID";

  static ConsentLibBuilder createBasicBuilder(String authId, boolean onStaging, Activity activity) {
    ConsentLibBuilder consentLibBuilder =
        CCPAConsentLib
            .newBuilder(
                sAccountId,
                sProperty,
                sPropertyId,
                sPMId,
                activity
            )
            .setTargetingParam("type", "CCPA");
    // With a null auth id the builder is left without one, and no log line is written.
    if (authId != null) {
      Log.i(TAG, "setAuthId() to " + authId);
      consentLibBuilder.setAuthId(authId);
    }
    // With false the builder keeps its default campaign choice.
    if (onStaging) {
      Log.i(TAG, "setCampaignStage() to TRUE");
      consentLibBuilder.setStagingCampaign(true);
    }
    return consentLibBuilder;
  }

}
