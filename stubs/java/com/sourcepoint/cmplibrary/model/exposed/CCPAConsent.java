// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.exposed.CCPAConsent (not served by
// any registry): a user's CCPA consent.
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.List;

public class CCPAConsent {

    private final String mUuid;
    private final List<String> mRejectedCategories;
    private final List<String> mRejectedVendors;
    private final String mStatus;
    private final String mUspstring;

    public CCPAConsent(String uuid, List<String> rejectedCategories, List<String> rejectedVendors, String status,
                       String uspstring) {
        mUuid = uuid;
        mRejectedCategories = rejectedCategories;
        mRejectedVendors = rejectedVendors;
        mStatus = status;
        mUspstring = uspstring;
    }

    public String getUuid() {
        return mUuid;
    }

    public List<String> getRejectedCategories() {
        return mRejectedCategories;
    }

    public List<String> getRejectedVendors() {
        return mRejectedVendors;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getUspstring() {
        return mUspstring;
    }
}
