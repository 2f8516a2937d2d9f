/*
 * Bridges a consent-management flow to React Native as the module "CMP". Each load* method stores
 * the caller's promise, then starts CMPActivity in a new task with a "cmd" extra naming the flow,
 * plus optional authId and onStaging extras. Package-private callbacks report the flow's progress:
 * each emits a CMP_* device event through the current React context. onConsentReady, onUserBackOut
 * and onError also settle the stored promise, which is then cleared. One instance is shared
 * through getInstance, so every caller shares the single promise slot.
 */
package com.torlelor.android.plus.tcfv2;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlelor.android.plus.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.CCPAConsent;
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import java.util.HashMap;
import java.util.Map;

public class RNCMP extends ReactContextBaseJavaModule {
  private static final String EVENT_CONSENT_UI_READY = "CMP_ConsentUIReady";
  private static final String EVENT_CONSENT_UI_FINISHED = "CMP_ConsentUIFinished";
  private static final String EVENT_ACTION = "CMP_Action";
  private static final String EVENT_CONSENT_READY = "CMP_ConsentReady";
  private static final String EVENT_ERROR = "CMP_Error";
  private static final String ACTION_TYPE_BACKOUT = "BACK_OUT";

  private static final String TAG = "RNCMP";

  private static final String E_CMP_SDK = "E_CMP_SDK";
  private static final String E_RNCMP = "E_RNCMP"; // Error in RNCMP library

  /**
   * Created lazily under sInstanceLock; callers reach it only through getInstance, as the
   * constructor is private.
   */
  private static RNCMP sInstance;
  private static final Object sInstanceLock = new Object();

  private ReactApplicationContext mReactApplicationContext;

  private RNCMP(@NonNull ReactApplicationContext reactContext) {
    super(reactContext);

    mReactApplicationContext = reactContext;
  }

  /**
   * The lock makes the null check and the creation atomic, so concurrent first calls get one
   * instance. Later calls return that instance and ignore the context they pass.
   */
  public static RNCMP getInstance(@NonNull ReactApplicationContext context) {
    synchronized (sInstanceLock) {
      if (sInstance == null) {
        sInstance = new RNCMP(context);
      }
    }

    return sInstance;
  }

  @Override
  public String getName() {
    return "CMP";
  }

  // Promise of the last load* call, settled once the CMP flow completes or fails.
  private Promise mPendingPromise = null;

  /**
   * Starts the CMP activity to load the message.
   *
   * @param authId       auth id if passed in
   * @param onStaging    whether to use the staging environment
   * @param promise      react native promise
   */
  @ReactMethod
  public void loadMessage(@Nullable final String authId, final boolean onStaging, @NonNull final Promise promise) {
    // Stored before the activity starts so a launch failure in startCMPActivityForCmd can reject
    // this promise; any earlier unsettled promise is replaced.
    savePendingPromise(promise);

    startCMPActivityForCmd(authId, onStaging, "loadMessage", "ldMsg");
  }

  /**
   * Loads the GDPR Privacy Manager view
   *
   * @param authId       auth id if passed in
   * @param onStaging    whether to use the staging environment
   * @param promise      react native promise
   */
  @ReactMethod
  public void loadGdprPrivacyManager(@Nullable final String authId, final boolean onStaging, @NonNull final Promise promise) {
    savePendingPromise(promise);

    startCMPActivityForCmd(authId, onStaging, "loadGdprPrivacyManager", "ldGdprPM");
  }

  /**
   * Loads the CCPA Privacy Manager view
   *
   * @param authId       auth id if passed in
   * @param onStaging    whether to use the staging environment
   * @param promise      react native promise
   */
  @ReactMethod
  public void loadCcpaPrivacyManager(@Nullable final String authId, final boolean onStaging, @NonNull final Promise promise) {
    savePendingPromise(promise);

    startCMPActivityForCmd(authId, onStaging, "loadCcpaPrivacyManager", "ldCcpaPM");
  }

  void onConsentUIReady() {
    sendEvent(EVENT_CONSENT_UI_READY, null);
  }

  void onConsentUIFinished() {
    sendEvent(EVENT_CONSENT_UI_FINISHED, null);
  }

  /**
   * Sent after a specific CMP user action, i.e. Accept all, showing purposes, showing vendor list,
   * etc.
   *
   * @param action
   */
  void onAction(ConsentAction action) {
    // Forwarded only as a CMP_Action event; the pending promise stays open until consent is ready,
    // the user backs out or an error occurs.
    sendActionEvent(action.getActionType().name(), action.getCampaignType().toString());
  }

  void onConsentReady(SPConsents consentData) {
    // The payload is built twice because a React Native WritableMap is consumed once handed to the
    // bridge, so the event and the promise each need their own map.
    sendEvent(EVENT_CONSENT_READY, buildConsentDataPayload(consentData));
    resolvePendingPromise(buildConsentDataPayload(consentData));
  }

  void onError(Throwable e) {
    onError(e, E_CMP_SDK);
  }

  /**
   * Allows for custom onError codes. Default is E_CMP_SDK.
   *
   * @param e error
   * @param code code
   */
  void onError(Throwable e, String code) {
    // Code and message reach JavaScript twice: as a CMP_Error event {code, message} and, when a
    // load call is pending, as its rejection. The message is null when the throwable carries none.
    String message = e.getMessage();
    sendEvent(EVENT_ERROR, createErrorEventParams(code, message));
    rejectPendingPromise(code, message);
  }

  void onUserBackOut(String campaign) {
    sendActionEvent(ACTION_TYPE_BACKOUT, campaign);
    // A back-out resolves the pending promise with null rather than rejecting it, so the
    // JavaScript caller gets no consent payload.
    resolvePendingPromise(null);
  }

  private void sendActionEvent(@NonNull String type, String campaign) {
    WritableMap response = Arguments.createMap();
    response.putString("type", type);
    response.putString("campaign", campaign);

    sendEvent(EVENT_ACTION, response);
  }

  /**
   * Returns an intent for CMPActivity with the given auth id and environment flag extra attached
   */
  private Intent createStandardIntentWithExtras(@Nullable final String authId, final boolean onStaging) {
    Intent intent = new Intent(mReactApplicationContext, CMPActivity.class);

    // Extras are added only when set, so the activity gets no authId extra for a null id and no
    // onStaging extra when it is false.
    if (authId != null) {
      intent.putExtra("authId", authId);
    }

    if (onStaging) {
      intent.putExtra("onStaging", true);
    }

    return intent;
  }

  /**
   * Starts the CMPActivity with the given command extra attached.
   */
  private void startCMPActivityForCmd(@Nullable final String authId, final boolean onStaging, final String type, final String message) {
    try {
      Intent intent = createStandardIntentWithExtras(authId, onStaging);
      // Needed because the activity is started from the application context, not from an Activity;
      // Android refuses such starts without FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("cmd", type);

      mReactApplicationContext.startActivity(intent);
    } catch (Exception e) {
      // Launch failures use code E_RNCMP and carry the short tag as a prefix, e.g. "ldMsg: " plus
      // the exception's message, then follow the normal event-and-reject path.
      onError(new Exception(message + ": " + e.getMessage()), E_RNCMP);
    }
  }

  private void sendEvent(@NonNull String eventName, @Nullable WritableMap params) {
    if (mReactApplicationContext != null) {
      // The React context is looked up through MainApplication's React host at send time, so the
      // application object must be a MainApplication or this cast throws.
      ReactContext reactContext = ((MainApplication) mReactApplicationContext.getApplicationContext())
          .getReactHost()
          .getCurrentReactContext();

      // With no current React context the event is dropped silently; promise settling in the
      // callers still happens.
      if (reactContext != null) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
      }
    }
  }

  private WritableMap createErrorEventParams(String code, String message) {
    WritableMap params = Arguments.createMap();
    params.putString("code", code);
    params.putString("message", message);

    return params;
  }

  private void rejectPendingPromise(String code, String reason) {
    // Clearing the slot after settling means each promise is settled at most once, and later
    // callbacks only emit events.
    if (mPendingPromise != null) {
      mPendingPromise.reject(code, reason);
      mPendingPromise = null;
    }
  }

  private void resolvePendingPromise(Object result) {
    if (mPendingPromise != null) {
      mPendingPromise.resolve(result);
      mPendingPromise = null;
    }
  }

  private void savePendingPromise(Promise promise) {
    mPendingPromise = promise;
  }

  /**
   * Builds {gdpr: {iab, vendorGrants}, ccpa: {consentUUID, rejectedCategories, rejectedVendors,
   * status, uspstring}}. Each section appears only when that campaign has a consent object, so
   * with neither the result is an empty map.
   */
  private WritableMap buildConsentDataPayload(SPConsents spConsents) {
    WritableMap payload = Arguments.createMap();
    if (spConsents.getGdpr() != null && spConsents.getGdpr().getConsent() != null) {
      GDPRConsent gdprConsent = spConsents.getGdpr().getConsent();

      WritableNativeMap tcData = Arguments.makeNativeMap(gdprConsent.getTcData());

      WritableMap vendorGrants = Arguments.createMap();
      // vendorGrants maps each vendor id to the {vendorGrant, purposeGrants} map built by
      // buildVendorGrantPayload.
      for (String vendorId : gdprConsent.getGrants().keySet()) {
        vendorGrants.putMap(vendorId, buildVendorGrantPayload(gdprConsent.getGrants().get(vendorId)));
      }

      WritableMap gdprData = Arguments.createMap();
      gdprData.putMap("iab", tcData);
      gdprData.putMap("vendorGrants", vendorGrants);

      payload.putMap("gdpr", gdprData);
    }

    if (spConsents.getCcpa() != null && spConsents.getCcpa().getConsent() != null) {
      CCPAConsent ccpaConsent = spConsents.getCcpa().getConsent();

      // A plain map is filled first and converted by makeNativeMap in one step, so the values keep
      // the types the consent object returns.
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("consentUUID", ccpaConsent.getUuid());
      map.put("rejectedCategories", ccpaConsent.getRejectedCategories());
      map.put("rejectedVendors", ccpaConsent.getRejectedVendors());
      map.put("status", ccpaConsent.getStatus());
      map.put("uspstring", ccpaConsent.getUspstring());

      payload.putMap("ccpa", Arguments.makeNativeMap(map));
    }

    return payload;
  }

  private WritableMap buildVendorGrantPayload(GDPRPurposeGrants grants) {
    WritableMap payload = Arguments.createMap();

    payload.putBoolean("vendorGrant", grants.getGranted());

    Map<String, Boolean> purposeGrants = grants.getPurposeGrants();
    WritableMap nativeMap = Arguments.createMap();
    // Copies each purpose id and its boolean flag into a bridge map, since the Java map cannot be
    // passed to putMap directly.
    for (Map.Entry<String, Boolean> entry : purposeGrants.entrySet()) {
      nativeMap.putBoolean(entry.getKey(), entry.getValue());
    }

    payload.putMap("purposeGrants", nativeMap);
    return payload;
  }
}
