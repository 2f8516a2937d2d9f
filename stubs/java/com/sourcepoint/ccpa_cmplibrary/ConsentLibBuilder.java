// Stand-in for Sourcepoint's com.sourcepoint.ccpa_cmplibrary.ConsentLibBuilder (not served by any
// registry): keeps the account, property, privacy manager id and callbacks for the library it builds.
package com.sourcepoint.ccpa_cmplibrary;

import android.app.Activity;

public class ConsentLibBuilder {

    final Integer accountId;
    final String property;
    final String pmId;
    final Activity activity;
    CCPAConsentLib.Callback onConsentUIReady;
    CCPAConsentLib.Callback onConsentUIFinished;
    CCPAConsentLib.Callback onAction;
    CCPAConsentLib.Callback onConsentReady;
    CCPAConsentLib.Callback onError;

    /**
     * propertyId is dropped here.
     */
    ConsentLibBuilder(Integer accountId, String property, Integer propertyId, String pmId, Activity activity) {
        this.accountId = accountId;
        this.property = property;
        this.pmId = pmId;
        this.activity = activity;
    }

    /**
     * The targeting params, auth id, staging flag and message timeout are all ignored here, so
     * they never reach the library.
     */
    public ConsentLibBuilder setTargetingParam(String key, String value) {
        return this;
    }

    public ConsentLibBuilder setTargetingParam(String key, Integer value) {
        return this;
    }

    public ConsentLibBuilder setAuthId(String authId) {
        return this;
    }

    public ConsentLibBuilder setStagingCampaign(boolean staging) {
        return this;
    }

    public ConsentLibBuilder setMessageTimeOut(long messageTimeOut) {
        return this;
    }

    public ConsentLibBuilder setOnConsentUIReady(CCPAConsentLib.Callback callback) {
        onConsentUIReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(CCPAConsentLib.Callback callback) {
        onConsentUIFinished = callback;
        return this;
    }

    public ConsentLibBuilder setOnAction(CCPAConsentLib.Callback callback) {
        onAction = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentReady(CCPAConsentLib.Callback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnError(CCPAConsentLib.Callback callback) {
        onError = callback;
        return this;
    }

    public CCPAConsentLib build() {
        return new CCPAConsentLib(this);
    }
}
