// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.model.exposed.SPConsents (not served by any
// registry): a user's GDPR and CCPA consents, either of which may be absent.
package com.sourcepoint.cmplibrary.model.exposed;

public class SPConsents {

    private final SPGDPRConsent mGdpr;
    private final SPCCPAConsent mCcpa;

    public SPConsents(SPGDPRConsent gdpr, SPCCPAConsent ccpa) {
        mGdpr = gdpr;
        mCcpa = ccpa;
    }

    public SPGDPRConsent getGdpr() {
        return mGdpr;
    }

    public SPCCPAConsent getCcpa() {
        return mCcpa;
    }

    public static class SPGDPRConsent {
        private final GDPRConsent mConsent;

        public SPGDPRConsent(GDPRConsent consent) {
            mConsent = consent;
        }

        public GDPRConsent getConsent() {
            return mConsent;
        }
    }

    public static class SPCCPAConsent {
        private final CCPAConsent mConsent;

        public SPCCPAConsent(CCPAConsent consent) {
            mConsent = consent;
        }

        public CCPAConsent getConsent() {
            return mConsent;
        }
    }
}
