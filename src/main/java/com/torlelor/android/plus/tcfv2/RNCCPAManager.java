package com.torlelor.android.plus.tcfv2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torlelor.android.plus.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sourcepoint.ccpa_cmplibrary.CCPAConsentLib;
import com.sourcepoint.ccpa_cmplibrary.ConsentLibBuilder;
import com.sourcepoint.ccpa_cmplibrary.ConsentLibException;
import com.sourcepoint.ccpa_cmplibrary.UserConsent;

import java.util.HashMap;

/*
This class is the interaction point for the React Native module. A single shared instance is
kept, so that CCPAActivity can report consent UI events back to it.
 */

public class RNCCPAManager extends ReactContextBaseJavaModule {
  private static final String     TAG                       = "RNCCPAManager";

  private static RNCCPAManager    sInstance                 = null;
  private static final Object     sInstanceLock             = new Object();

  private static final String     EVENT_CONSENT_UI_READY    = "CCPA_ConsentUIReady";
  private static final String     EVENT_CONSENT_UI_FINISHED = "CCPA_ConsentUIFinished";
  private static final String     EVENT_ACTION              = "CCPA_Action";
  private static final String     EVENT_CONSENT_READY       = "CCPA_ConsentReady";
  private static final String     EVENT_ERROR               = "CCPA_Error";

  private static final String      
      E_USER                                                = "E_USER";
  private static final String      
      E_UNEXPECTED                                          = "E_UNEXPECTED";
  private static final String      
      E_CCPA_SDK                                            = "E_CCPA_SDK";

  private static final String
      USER_BACK_OUT                                         = "user backs out of consent screen";
  private Promise                 mPendingPromise           = null;
  private ReactApplicationContext mReactApplicationContext  = null;

  /*
  Singleton management
   */
  private RNCCPAManager(ReactApplicationContext context) {
    super(context);
    mReactApplicationContext = context;
  }

  @Override
  public String getName() {
    // Name under which JS finds this module among the native modules.
    return "CCPAManager";
  }

  /**
   * The context of the first call is kept. Later calls return the same instance and ignore their
   * argument, including the null passed by CCPAActivity.
   */
  public static RNCCPAManager getInstance(ReactApplicationContext context) {
    synchronized (sInstanceLock) {
      if (sInstance == null) {
        sInstance = new RNCCPAManager(context);
      }
      return sInstance;
    }
  }

  /**
   * Shows a user interface that will prompt the user for a decision
   * about personal data privacy options. A new Activity is launched
   * specifically to manage the presentation of the Sourcepoint WebView.
   * @param authId this ID string is used by the CCPA consent provider to describe or
   *               qualify the user
   * @param onStaging If true, the staging campaign is used instead of the
   *                  production one.
   * @param promise Resolved or rejected once the consent UI has been closed
   */
  @ReactMethod
  public void loadMessage(String authId, boolean onStaging, Promise promise) {
    savePendingPromise(promise);
    Intent intent = createStandardIntentWithExtras(authId, onStaging);
    // The React context wraps the application context, not an Activity, and starting an activity
    // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(CCPAActivity.ARG_CMD, CCPAActivity.CMD_LOAD_MESSAGE);
    mReactApplicationContext.startActivity(intent);
  }

  /**
   * Shows a user interface that will prompt the user to set
   * personal data privacy options. A new Activity is launched
   * specifically to manage the presentation of the Sourcepoint WebView.
   * @param authId this ID string is used by the CCPA consent provider to describe or
   *               qualify the user
   * @param onStaging If true, the staging campaign is used instead of the
   *                  production one.
   * @param promise Resolved or rejected once the consent UI has been closed
   */
  @ReactMethod
  public void loadPrivacyManager(String authId, boolean onStaging, Promise promise) {
    savePendingPromise(promise);
    Intent intent = createStandardIntentWithExtras(authId, onStaging);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(CCPAActivity.ARG_CMD, CCPAActivity.CMD_LOAD_PRIVACY_MANAGER);
    mReactApplicationContext.startActivity(intent);
  }

  /**
   * Looks up CCPA user consent data from the device
   *
   * @param authId this ID string is used by the CCPA consent provider to describe or
   *               qualify the user.
   * @param onStaging If true, the staging campaign is used instead of the
   *                  production one.
   * @param promise Manages delivery of an asynchronous response to JS
   */
  @ReactMethod
  public void getConsentData(String authId, boolean onStaging, Promise promise) {
    try {
      // getCurrentActivity() can return null. The resulting exception is caught below and reported
      // as E_UNEXPECTED.
      Activity currentActivity = mReactApplicationContext.getCurrentActivity();
      currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // The library is built here but never run. When build() leaves error null, the consent
            // it holds is resolved; otherwise settling is left to the onError callback.
            CCPAConsentLib consentLib = CCPALibHelper.createBasicBuilder(authId, onStaging, currentActivity)
                .setOnError(cl -> {
              Log.e(TAG, "getConsentData() error: " + cl.error.consentLibErrorMessage);
              onLocalError(cl.error, promise);
            })
                .build();
            if (consentLib.error == null) {
              onCachedLocalConsentReady(consentLib.consentUUID, consentLib.userConsent, promise);
            }
          } catch (Exception e) {
            onLocalError(E_UNEXPECTED, e.getMessage(), promise);
          }
        }
      });
    } catch (Exception e) {
      onLocalError(E_UNEXPECTED, e.getMessage(), promise);
    }

  }

  /**
   * Configures a ConsentLibBuilder object with the given parameters and runs the
   * CCPAConsentLib library without showing the consent UI, resolving with the user
   * consent data.
   * @param authId this ID string is used by the CCPA consent provider to describe or
   *               qualify the user.
   * @param onStaging If true, the staging campaign is used instead of the
   *                  production one.
   * @param targetingParams ReactNative object containing customer provided values to fill
   *                        out the targeting parameters. Only string and number values
   *                        are used.
   * @param promise Manages delivery of an asynchronous response to JS
   */
  @ReactMethod
  public void initCCPA(
      String authId,
      boolean onStaging,
      ReadableMap targetingParams,
      Promise promise) {

    try {
      Activity currentActivity = mReactApplicationContext.getCurrentActivity();
      currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            ConsentLibBuilder libBuilder = CCPALibHelper.createBasicBuilder(authId, onStaging, currentActivity);
            libBuilder
                .setOnConsentReady(consentLib -> onLocalConsentReady(consentLib.consentUUID, consentLib.userConsent, promise))
                .setOnError(consentLib -> {
                  Log.e(TAG, "initCCPA() error: " + (consentLib.error != null ? consentLib.error.consentLibErrorMessage : "Unknown"));
                  if (consentLib.userConsent != null) {
                    onCachedLocalConsentReady(consentLib.consentUUID, consentLib.userConsent, promise);
                  } else if (consentLib.error != null) {
                    onLocalError(consentLib.error, promise);
                  } else {
                    onLocalError(E_CCPA_SDK, "Unknown", promise);
                  }
                })
                .setOnConsentUIReady(consentLib -> {
                  Log.e(TAG, "initCCPA() is trying to trigger native consent UI! Ignore!");
                  if (consentLib.userConsent != null) {
                    onCachedLocalConsentReady(consentLib.consentUUID, consentLib.userConsent, promise);
                  } else {
                    onLocalError(E_CCPA_SDK,"initCCAP triggers UI", promise);
                  }
                });

            if (targetingParams != null) {
              ReadableMapKeySetIterator iterator = targetingParams.keySetIterator();
              while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                ReadableType type = targetingParams.getType(key);
                // Only string and number values are passed on; booleans, maps, arrays and nulls
                // are skipped. getInt drops a fractional part, so 2.7 is sent as 2.
                if (type == ReadableType.String) {
                  libBuilder.setTargetingParam(key, targetingParams.getString(key));
                } else if (type == ReadableType.Number) {
                  libBuilder.setTargetingParam(key, targetingParams.getInt(key));
                }
              }
            }

            CCPAConsentLib consentLib = libBuilder.build();
            // A library whose build() set an error is not run; only a build without an error is
            // started.
            if (consentLib.error == null) {
              consentLib.run();
            }
          } catch (Exception e) {
            onLocalError(E_UNEXPECTED, e.getMessage(), promise);
          }

        }
      });
    } catch (Exception e) {
      onLocalError(E_UNEXPECTED, e.getMessage(), promise);
    }
  }

  /***
   * Callers outside of this module use these methods to generate appropriateRN event
   * callbacks to be reflected to the JS environment
   */

  /*
  Notification of UI starting to show
   */
  void onConsentUIReady() {
    sendEvent(EVENT_CONSENT_UI_READY, null);
  }

  /*
  Notification of end of user interraction with UI
   */
  void onConsentUIFinished() {
    sendEvent(EVENT_CONSENT_UI_FINISHED, null);
  }

  /*
  Notification of user action on UI
   @param choiceType Indicator as to the purpose of the user actions
   */
  void onAction(CCPAConsentLib.MESSAGE_OPTIONS choiceType) {
    WritableMap params = Arguments.createMap();
    // choiceType must not be null, since its enum name is sent as the event's type field.
    params.putString("type", choiceType.name());
    sendEvent(EVENT_ACTION, params);
  }

  /*
  Notification of availability of user consent data.
   @param consentUUID String uniquely identifying the user consent data
   @param userConsent dictionary object parsed from JSON containing user consent data
   */
  void onConsentReady(String consentUUID, UserConsent userConsent) {
    HashMap userMap = buildConsentDataPayload(consentUUID, userConsent);
    // Two native maps are built from the same payload because a native map can be passed across
    // the React bridge only once.
    sendEvent(EVENT_CONSENT_READY, Arguments.makeNativeMap(userMap));
    resolvePendingPromise(Arguments.makeNativeMap(userMap));
  }

  /*
  Error notification
   @param exception Indicator as to the presence of an error
   */
  void onError(ConsentLibException exception) {
    // exception must not be null; its consentLibErrorMessage becomes the message of both the event
    // and the rejection.
    String message = exception.consentLibErrorMessage;
    sendEvent(EVENT_ERROR, createErrorEventParams(E_CCPA_SDK, message));
    rejectPendingPromise(E_CCPA_SDK, message);
  }

  /*
  Notification that the user hit the back-out button without giving consent
   */
  void onUserBackOut() {
    // The event is sent even when no promise is pending; the rejection is skipped if the pending
    // promise was already settled.
    sendEvent(EVENT_ERROR, createErrorEventParams(E_USER, USER_BACK_OUT));
    rejectPendingPromise(E_USER,USER_BACK_OUT);
  }

  /*
  Trapped, non-UI generated explicit availability of user consent - response to asynch function call.
  The is not preceded by onConsentUIReady()
   @param consentUUID String uniquely identifying the user consent data
   @param userConsent dictionary object parsed from JSON containing user consent data
   @param promise Used to deliver asynch response to JS
   */
  void onLocalConsentReady(String consentUUID, UserConsent userConsent, Promise promise) {
    HashMap userMap = buildConsentDataPayload(consentUUID, userConsent);
    sendEvent(EVENT_CONSENT_READY, Arguments.makeNativeMap(userMap));
    // Unlike onConsentReady, this settles the promise passed in, not the pending one, so a pending
    // UI promise is left untouched.
    promise.resolve(Arguments.makeNativeMap(userMap));
  }

  /*
  Delivery of user consent data to the given promise, without sending an event.
   @param consentUUID String uniquely identifying the user consent data
   @param userConsent dictionary object parsed from JSON containing user consent data
   @param promise Used to deliver asynch response to JS
   */
  void onCachedLocalConsentReady(String consentUUID, UserConsent userConsent, Promise promise) {
    // Resolves the promise without sending a consent-ready event.
    promise.resolve(Arguments.makeNativeMap(buildConsentDataPayload(consentUUID, userConsent)));
  }

  /*
  Error notification
   @param errorCode
   @param message
   @param promise Used to deliver asynch response to JS
   */
  void onLocalError(String errorCode, String message, Promise promise) {
    // Sends the error event and rejects the given promise; mPendingPromise is left unchanged.
    sendEvent(EVENT_ERROR, createErrorEventParams(errorCode, message));
    promise.reject(errorCode, message);
  }

  /*
  Error notification
   */
  void onLocalError(ConsentLibException exception, Promise promise) {
    onLocalError(E_CCPA_SDK, exception.consentLibErrorMessage, promise);
  }

  /*
  Private implementation methods
  */
  private Intent createStandardIntentWithExtras(String authId, boolean onStaging) {
    Intent intent = new Intent(mReactApplicationContext, CCPAActivity.class);
    if (authId != null) {
      intent.putExtra(CCPAActivity.ARG_AUTH_ID, authId);
    }
    if (onStaging) {
      intent.putExtra(CCPAActivity.ARG_ON_STAGING, true);
    }
    return intent;
  }

  /*
  Generate a proper RN event and broadcast to JS
   */
  private void sendEvent(String eventName, WritableMap params) {
    // Events go to the React context currently held by the app's host, not the stored context.
    // Nothing is sent while the stored context is null, and params may be null for events without
    // data.
    if (mReactApplicationContext != null) {
      ((MainApplication)mReactApplicationContext.getApplicationContext())
          .getReactHost()
          .getCurrentReactContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    }
  }

  /*
  Builds the event parameters for error data.
   */
  private WritableMap createErrorEventParams(String errorCode, String message) {
    WritableMap params = Arguments.createMap();
    params.putString("code", errorCode);
    params.putString("message", message);
    return params;
  }

  /*
  Reject method for resolving an outstanding asynch promise. Note that this function
  also clears the pending promise from the system.
   */
  private void rejectPendingPromise(String errorCode, String message) {
    if (mPendingPromise != null) {
      // Cleared after settling, so the promise is settled at most once and later notifications
      // find nothing pending.
      mPendingPromise.reject(errorCode, message);
      mPendingPromise = null;
    }
  }

  /*
  Resolve method for an outstanding asynch promise. Note that this function
  also clears the pending promise from the system.
   */
  private void resolvePendingPromise(Object result) {
    if (mPendingPromise != null) {
      mPendingPromise.resolve(result);
      mPendingPromise = null;
    }
  }

  /*
  Promises that need resolution will be queued for resolution once user consent UI has been
  resolved or backed out of. Only one such promise is held by this class at a
  time, so clients of this library are advised to wait for such closing events before
  initiating their next ask for user consent.
   @param promise The promise to track. This will be nulled off once its state is changed
   */
  private void savePendingPromise(Promise promise) {
    // Overwrites any earlier pending promise. The replaced one is no longer tracked and will not
    // be settled by this class.
    mPendingPromise = promise;
  }

  /*
  Standard serialize of user consent data for instantiation at JS layer.
   @param consentUUID String uniquely identifying the user consent data
   @param userConsent dictionary object parsed from JSON containing user consent data
   @return Hash object containing standard user consent data fields.
   This operation may throw exceptions
   */
  private HashMap buildConsentDataPayload(
      String consentUUID,
      UserConsent userConsent) {
    HashMap result = new HashMap();
    result.put("consentUUID", consentUUID);
    // userConsent and its status must be non-null or this throws. These keys are the field names
    // the JS side receives, with consentString exposed as uspstring.
    result.put("rejectedCategories",userConsent.rejectedCategories);
    result.put("rejectedVendors",userConsent.rejectedVendors);
    result.put("status",userConsent.status.name());
    result.put("uspstring",userConsent.consentString);
    return result;
  }

}
