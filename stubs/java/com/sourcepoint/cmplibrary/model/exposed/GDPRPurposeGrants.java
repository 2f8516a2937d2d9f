// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants (not served
// by any registry): a vendor's grant and its purpose grants.
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.Map;

public class GDPRPurposeGrants {

    private final boolean mGranted;
    private final Map<String, Boolean> mPurposeGrants;

    public GDPRPurposeGrants(boolean granted, Map<String, Boolean> purposeGrants) {
        mGranted = granted;
        mPurposeGrants = purposeGrants;
    }

    public boolean getGranted() {
        return mGranted;
    }

    public Map<String, Boolean> getPurposeGrants() {
        return mPurposeGrants;
    }
}
