/*
 * Shows a consent screen for the CCPA consent library on behalf of the shared RNCCPAManager.
 * onCreate reads the auth id, staging flag and command from the launching intent, and the first
 * onResume builds the library and either opens the privacy manager or runs the consent message.
 * The library's callbacks attach and detach its WebView in the container, forward each event to
 * the manager, and finish the activity once consent is ready or an error occurs. If the activity
 * is destroyed without one of those two callbacks, onDestroy reports a user back-out instead.
 */
package com.torlelor.android.plus.tcfv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torlelor.android.plus.R;
import com.sourcepoint.ccpa_cmplibrary.CCPAConsentLib;
import com.sourcepoint.ccpa_cmplibrary.ConsentLibBuilder;

/**
 * The activity on which CCPA pages are displayed
 */
public class CCPAActivity extends Activity {

  private static final String         TAG                           = "CCPAActivity";

  public static final String          ARG_AUTH_ID                   = "authId";
  public static final String          ARG_CMD                       = "cmd";
  public static final String          ARG_ON_STAGING                = "onStaging";
  public static final String          CMD_LOAD_MESSAGE              = "loadMessage";
  public static final String          CMD_LOAD_PRIVACY_MANAGER      = "loadPrivacyManager";

  /**
   * Shared manager that receives every UI event and settles the pending JS promise; it is looked
   * up once in onCreate.
   */
  private RNCCPAManager               mCCPAManager                  = null;
  /**
   * onResume runs again after every pause, so this flag makes sure the library is built and
   * started only once per activity instance.
   */
  private boolean                     mIsConsentLibInitialized      = false;
  private ViewGroup                   mMainViewGroup                = null;
  private View                        mSpinner                      = null;
  private String                      mAuthId                       = null;
  private boolean                     mOnStaging                    = false;
  private String                      mCmd                          = null;
  /**
   * Set just before finish() by the consent-ready and error callbacks, so onDestroy can tell a
   * normal close from the user leaving early.
   */
  private boolean                     mVoluntaryLeaving             = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCCPAManager = RNCCPAManager.getInstance(null);
    setContentView(R.layout.ccpa_activity);
    mMainViewGroup = findViewById(R.id.ccpa_container);
    mSpinner = findViewById(R.id.spinner);

    // Parse out passed-in parameters
    Intent intent = getIntent();
    mAuthId = intent.getStringExtra(ARG_AUTH_ID);
    mOnStaging = intent.getBooleanExtra(ARG_ON_STAGING, false);
    mCmd = intent.getStringExtra(ARG_CMD);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!mIsConsentLibInitialized) {
      mIsConsentLibInitialized = true;

      // Calling equalsIgnoreCase on the constant tolerates a null command. Any other value,
      // including null or loadMessage, runs the consent message flow.
      if (CMD_LOAD_PRIVACY_MANAGER.equalsIgnoreCase(mCmd)) {
        buildCCPAConsentLib().showPm();
      } else {
        buildCCPAConsentLib().run();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Notify backout to manager object
    if (!mVoluntaryLeaving) {
      if (mCCPAManager != null) { mCCPAManager.onUserBackOut(); }
    }

    // Clear resources
    mMainViewGroup = null;
    mSpinner = null;
    mCCPAManager = null;
  }

  /*
  Main assembly method associated with the use of Sourcepoint's CCPAConsentLib. The builder
  used by the library is instantiated by a customer specific helper class. However,
  all associated callback methods are set by this class.
   */
  private CCPAConsentLib buildCCPAConsentLib() {
    ConsentLibBuilder libBuilder = CCPALibHelper.createBasicBuilder(mAuthId, mOnStaging, this);
    libBuilder
        .setOnConsentUIReady(consentLib -> {
          showMessageWebView(consentLib.webView);
          if (mCCPAManager != null) { mCCPAManager.onConsentUIReady(); }
        })
        .setOnConsentUIFinished(consentLib -> {
          removeWebView(consentLib.webView);
          if (mCCPAManager != null) { mCCPAManager.onConsentUIFinished(); }
        })
        .setOnAction(consentLib -> {
          if (mCCPAManager != null) { mCCPAManager.onAction(consentLib.choiceType); }
        })
        .setMessageTimeOut(20000)
        .setOnConsentReady(consentLib -> {
          if (mCCPAManager != null) { mCCPAManager.onConsentReady(consentLib.consentUUID, consentLib.userConsent); }
          // Setting the flag before finish() stops onDestroy from also reporting a back-out, which
          // would send a second error event for the same screen.
          mVoluntaryLeaving = true;
          finish();
        })
        .setOnError(consentLib -> {
          Log.e(TAG, "Something went wrong: ", consentLib.error);
          if (mCCPAManager != null) { mCCPAManager.onError(consentLib.error); }
          mVoluntaryLeaving = true;
          finish();
        });
    return libBuilder.build();
  }

  /*
  This is where the SourcePoint WebView gets attached to the UI heirarchy
   */
  private void showMessageWebView(WebView webView) {
    // The WebView needs layout params before addView, so they are created first and then widened
    // to MATCH_PARENT to fill the container.
    webView.setLayoutParams(new ViewGroup.LayoutParams(0,0));
    webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    webView.bringToFront();
    webView.requestLayout();
    mMainViewGroup.addView(webView);

    if (mSpinner != null) {
      mSpinner.setVisibility(View.GONE);
    }
  }

  /*
  Remove the SourcePoint WebView from the UI heirarchy
   */
  private void removeWebView(WebView webView) {
    // Only a WebView that is still attached is removed, so a repeated finished callback does
    // nothing.
    if (webView.getParent() != null) {
      mMainViewGroup.removeView(webView);
    }
  }

}
