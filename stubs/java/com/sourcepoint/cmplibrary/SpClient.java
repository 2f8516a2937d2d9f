// Stand-in for Sourcepoint's com.sourcepoint.cmplibrary.SpClient (not served by any registry): the
// callbacks of a consent message or privacy manager.
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

public interface SpClient {
    void onUIReady(View view);

    void onUIFinished(View view);

    ConsentAction onAction(View view, ConsentAction consentAction);

    void onConsentReady(SPConsents consents);

    void onError(Throwable error);

    void onSpFinished(SPConsents consents);
}
