// Stand-in for Sourcepoint's com.sourcepoint.ccpa_cmplibrary.UserConsent (not served by any
// registry): a user's CCPA consent.
package com.sourcepoint.ccpa_cmplibrary;

import java.util.ArrayList;

public class UserConsent {

    public enum ConsentStatus { rejectedNone, rejectedSome, rejectedAll, consentedAll }

    public final ArrayList<String> rejectedCategories;
    public final ArrayList<String> rejectedVendors;
    public final ConsentStatus status;
    public final String consentString;

    public UserConsent(ArrayList<String> rejectedCategories, ArrayList<String> rejectedVendors,
                       ConsentStatus status, String consentString) {
        this.rejectedCategories = rejectedCategories;
        this.rejectedVendors = rejectedVendors;
        this.status = status;
        this.consentString = consentString;
    }
}
