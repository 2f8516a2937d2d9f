// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.SpConsentLib (not served by any registry).
// There is no consent server: the user's GDPR and CCPA consents are kept in memory (by default
// nothing granted under GDPR and nothing rejected under CCPA); loadMessage has no message to show
// and reports those consents as ready; loadPrivacyManager shows an empty privacy manager view that
// the user dismisses without changes. A missing property name is an error.
package com.sourcepoint.cmplibrary;

import android.app.Activity;
import android.webkit.WebView;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.CCPAConsent;
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SpConsentLib {

    private static final SPConsents sConsents = new SPConsents(
            new SPConsents.SPGDPRConsent(new GDPRConsent(new HashMap<>(), new HashMap<>())),
            new SPConsents.SPCCPAConsent(new CCPAConsent(UUID.randomUUID().toString(), new ArrayList<>(),
                    new ArrayList<>(), "rejectedNone", "1YNN")));

    private final Activity mActivity;
    private final String mPropertyName;
    private final SpClient mSpClient;

    public SpConsentLib(Activity activity, int accountId, String propertyName, boolean staging, SpClient spClient) {
        mActivity = activity;
        mPropertyName = propertyName;
        mSpClient = spClient;
    }

    public void loadMessage(String authId) {
        if (reportErrorIfUnconfigured()) {
            return;
        }
        mSpClient.onConsentReady(sConsents);
        mSpClient.onSpFinished(sConsents);
    }

    public void loadPrivacyManager(String pmId, CampaignType campaignType) {
        if (reportErrorIfUnconfigured()) {
            return;
        }
        WebView view = new WebView(mActivity);
        mSpClient.onUIReady(view);
        mSpClient.onAction(view, new ConsentAction(ActionType.PM_DISMISS, campaignType));
        mSpClient.onUIFinished(view);
        mSpClient.onConsentReady(sConsents);
        mSpClient.onSpFinished(sConsents);
    }

    private boolean reportErrorIfUnconfigured() {
        if (mPropertyName == null || mPropertyName.isEmpty()) {
            mSpClient.onError(new IllegalStateException("No property name is configured"));
            return true;
        }
        return false;
    }
}
