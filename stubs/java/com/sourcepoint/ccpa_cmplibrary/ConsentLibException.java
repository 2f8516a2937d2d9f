// Stand-in for Sourcepoint's com.sourcepoint.ccpa_cmplibrary.ConsentLibException (not served by any
// registry): an error of the CCPA consent library, with its message.
package com.sourcepoint.ccpa_cmplibrary;

public class ConsentLibException extends Exception {

    public final String consentLibErrorMessage;

    public ConsentLibException(String message) {
        super(message);
        consentLibErrorMessage = message;
    }
}
