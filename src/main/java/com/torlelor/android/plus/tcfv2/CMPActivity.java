/*
 * Hosts the Sourcepoint consent screens inside the cmp_container layout and reports every step to
 * the shared RNCMP. onCreate reads the auth id, staging flag and command from the intent, and the
 * first onResume builds the consent library and loads either a privacy manager or the message.
 * Through CMPClient, the library's callbacks add or remove its view, hide the spinner, and forward
 * ready, action, consent and error events. An error or the end of the flow sets mVoluntaryLeaving
 * and finishes the activity, and onDestroy reads that flag to decide whether to report a back-out.
 */
package com.torlelor.android.plus.tcfv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.plus.R;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

/**
 * The activity on which the CMP message and the GDPR and CCPA privacy managers are displayed. The
 * command extra names which one; each step is reported to RNCMP.
 */
public class CMPActivity extends Activity {

  private static final String         TAG                           = "CMPActivity";

  /**
   * The auth id reaches only loadMessage; the privacy manager loads do not use it.
   */
  public static final String          ARG_AUTH_ID                   = "authId";
  public static final String          ARG_CMD                       = "cmd";
  /**
   * Read with false as the default and handed to the SpConsentLib constructor.
   */
  public static final String          ARG_ON_STAGING                = "onStaging";
  /**
   * Any cmd other than the two privacy manager commands loads the message, including this one,
   * null or an unknown string.
   */
  public static final String          CMD_LOAD_MESSAGE              = "loadMessage";
  public static final String          CMD_LOAD_GDPR_PRIVACY_MANAGER = "loadGdprPrivacyManager";
  public static final String          CMD_LOAD_CCPA_PRIVACY_MANAGER = "loadCcpaPrivacyManager";

  // Sourcepoint account, property and privacy manager configuration
  private static final int            sAccountId                    = 0;
  private static final String         sPropertyName                 = "YOUR_PROPERTY_NAME";
  private static final String         sGdprPMId                     = "YOUR_GDPR_PRIVACY_MANAGER_ID";
  private static final String         sCcpaPMId                     = "YOUR_CCPA_PRIVACY_MANAGER_ID";

  private RNCMP                       mCMP                          = null;
  private SpConsentLib                mConsentLib                   = null;
  private boolean                     mIsConsentLibStarted          = false;
  private ViewGroup                   mMainViewGroup                = null;
  private View                        mSpinner                      = null;
  private String                      mAuthId                       = null;
  private boolean                     mOnStaging                    = false;
  private String                      mCmd                          = null;
  /**
   * Written only by the CMPClient callbacks and read only in onDestroy.
   */
  private boolean                     mVoluntaryLeaving             = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The shared instance already exists, created when the module was registered.
    mCMP = RNCMP.getInstance(null);
    setContentView(R.layout.cmp_activity);
    mMainViewGroup = findViewById(R.id.cmp_container);
    mSpinner = findViewById(R.id.spinner);

    Intent intent = getIntent();
    mAuthId = intent.getStringExtra(ARG_AUTH_ID);
    mOnStaging = intent.getBooleanExtra(ARG_ON_STAGING, false);
    mCmd = intent.getStringExtra(ARG_CMD);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The consent library is built and started once per activity instance.
    if (!mIsConsentLibStarted) {
      mIsConsentLibStarted = true;
      // CMPClient is an inner class, so its callbacks reach this activity's fields and views
      // directly.
      mConsentLib = new SpConsentLib(this, sAccountId, sPropertyName, mOnStaging, new CMPClient());

      // equals is called on the constant, so a null cmd falls through to loadMessage without
      // throwing.
      if (CMD_LOAD_GDPR_PRIVACY_MANAGER.equals(mCmd)) {
        mConsentLib.loadPrivacyManager(sGdprPMId, CampaignType.GDPR);
      } else if (CMD_LOAD_CCPA_PRIVACY_MANAGER.equals(mCmd)) {
        mConsentLib.loadPrivacyManager(sCcpaPMId, CampaignType.CCPA);
      } else {
        mConsentLib.loadMessage(mAuthId);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Any destroy not preceded by the end of the flow or an error, such as the user pressing back,
    // is reported as a back-out for the campaign on show.
    if (!mVoluntaryLeaving && mCMP != null) {
      // Only the CCPA privacy manager reports CCPA; the message, the GDPR manager and a null cmd
      // all report GDPR.
      mCMP.onUserBackOut(CMD_LOAD_CCPA_PRIVACY_MANAGER.equals(mCmd) ? CampaignType.CCPA.toString() : CampaignType.GDPR.toString());
    }

    // References are dropped after the back-out report, which still needs mCMP. From here on, the
    // callbacks' null checks skip every report.
    mMainViewGroup = null;
    mSpinner = null;
    mConsentLib = null;
    mCMP = null;
  }

  /**
   * Adds the library's view at full size only while it has no parent, so a repeated onUIReady for
   * the same view does not add it twice. The spinner is hidden either way.
   */
  private void showView(View view) {
    if (view.getParent() == null) {
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      mMainViewGroup.addView(view);
    }
    if (mSpinner != null) {
      mSpinner.setVisibility(View.GONE);
    }
  }

  /**
   * Only a view with a parent is removed, so finishing a view that was never shown does nothing.
   */
  private void removeView(View view) {
    if (view.getParent() != null) {
      mMainViewGroup.removeView(view);
    }
  }

  private class CMPClient implements SpClient {
    @Override
    public void onUIReady(View view) {
      showView(view);
      if (mCMP != null) { mCMP.onConsentUIReady(); }
    }

    @Override
    public void onUIFinished(View view) {
      removeView(view);
      if (mCMP != null) { mCMP.onConsentUIFinished(); }
    }

    @Override
    public ConsentAction onAction(View view, ConsentAction consentAction) {
      if (mCMP != null) { mCMP.onAction(consentAction); }
      // Returns the same object it received, not a new action.
      return consentAction;
    }

    @Override
    public void onConsentReady(SPConsents consents) {
      if (mCMP != null) { mCMP.onConsentReady(consents); }
    }

    @Override
    public void onError(Throwable error) {
      Log.e(TAG, "Something went wrong: ", error);
      if (mCMP != null) { mCMP.onError(error); }
      // Marked as voluntary so onDestroy reports only this error and not also a back-out.
      mVoluntaryLeaving = true;
      finish();
    }

    @Override
    public void onSpFinished(SPConsents consents) {
      // Set before finish() so that onDestroy does not also report a back-out.
      mVoluntaryLeaving = true;
      finish();
    }
  }
}
