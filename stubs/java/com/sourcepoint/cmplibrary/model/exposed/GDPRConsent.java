// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.exposed.GDPRConsent (not served by
// any registry): the TCF data and the vendor grants of a user's GDPR consent.
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.Map;

public class GDPRConsent {

    private final Map<String, Object> mTcData;
    private final Map<String, GDPRPurposeGrants> mGrants;

    public GDPRConsent(Map<String, Object> tcData, Map<String, GDPRPurposeGrants> grants) {
        mTcData = tcData;
        mGrants = grants;
    }

    public Map<String, Object> getTcData() {
        return mTcData;
    }

    public Map<String, GDPRPurposeGrants> getGrants() {
        return mGrants;
    }
}
