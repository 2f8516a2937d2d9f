// Stand-in for Sourcepoint's com.sourcepoint.ccpa_cmplibrary.CCPAConsentLib (not served by any
// registry). There is no consent server: the user's consent is kept in memory (by default nothing
// rejected); run has no message to show and reports that consent as ready; showPm shows an empty
// privacy manager view that the user dismisses without changes. A missing account, property or
// privacy manager id is an error.
package com.sourcepoint.ccpa_cmplibrary;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.UUID;

public class CCPAConsentLib {

    public interface Callback {
        void run(CCPAConsentLib consentLib);
    }

    public enum MESSAGE_OPTIONS { SHOW_PRIVACY_MANAGER, ACCEPT_ALL, REJECT_ALL, SAVE_AND_EXIT, PM_DISMISS, MSG_CANCEL }

    private static final String sConsentUUID = UUID.randomUUID().toString();
    private static final UserConsent sUserConsent = new UserConsent(new ArrayList<>(), new ArrayList<>(),
            UserConsent.ConsentStatus.rejectedNone, "1YNN");

    private final ConsentLibBuilder mBuilder;
    public WebView webView;
    public MESSAGE_OPTIONS choiceType;
    public String consentUUID;
    public UserConsent userConsent;
    public ConsentLibException error;

    CCPAConsentLib(ConsentLibBuilder builder) {
        mBuilder = builder;
        if (builder.accountId == null || builder.property == null || builder.pmId == null) {
            error = new ConsentLibException("Missing account, property or privacy manager id");
        }
        consentUUID = sConsentUUID;
        userConsent = sUserConsent;
    }

    public static ConsentLibBuilder newBuilder(Integer accountId, String property, Integer propertyId, String pmId,
                                               android.app.Activity activity) {
        return new ConsentLibBuilder(accountId, property, propertyId, pmId, activity);
    }

    public void run() {
        if (error != null) {
            call(mBuilder.onError);
            return;
        }
        // Runs the consent-ready callback at once on the calling thread, and no message is fetched
        // or shown.
        call(mBuilder.onConsentReady);
    }

    public void showPm() {
        if (error != null) {
            call(mBuilder.onError);
            return;
        }
        // The view is created but never loaded or shown. The callbacks then run at once in this
        // order, ending with consent ready.
        webView = new WebView(mBuilder.activity);
        call(mBuilder.onConsentUIReady);
        choiceType = MESSAGE_OPTIONS.PM_DISMISS;
        call(mBuilder.onAction);
        call(mBuilder.onConsentUIFinished);
        call(mBuilder.onConsentReady);
    }

    private void call(Callback callback) {
        if (callback != null) {
            callback.run(this);
        }
    }
}
