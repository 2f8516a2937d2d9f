/*
 * Hosts the React Native root component HorseshoeApp and passes Android lifecycle events on to it.
 * onCreate sets the fragment factory before super. It also fetches the push token into a static
 * field, forwards the token through MainApplication, and starts install referrer tracking.
 * onDestroy tears that tracking down and then ends the whole process. Window focus changes are
 * held until a React context exists and are replayed at that point. A notification permission
 * request parks the caller's promise, and onRequestPermissionsResult later settles it through
 * pushNotificationsPermissionCallback.
 */
package com.torlelor.android.plus;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.torlelor.android.plus.utils.PlayInstallReferrerTracker;
import com.comscore.Analytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;

import expo.modules.ReactActivityDelegateWrapper;

import java.util.Date;

public class MainActivity extends ReactActivity {

    private PlayInstallReferrerTracker mInstallReferrerTracker;
    /**
     * The last focus value seen while React wasn't ready. Null means nothing is pending.
     */
    private Boolean mPendingWindowFocus;

    /**
     * Captured once at creation. onNewIntent can replace the activity's intent but never updates
     * this field.
     */
    private Intent mOnCreateIntent = null;

    private static final String APPLAUNCHTIMESTAMP = "appLaunchTimestamp";

    /**
     * A denial that arrives sooner than this after the prompt started is reported as
     * was_read_asynchronously.
     */
    private static final int PUSH_NOTIFICATIONS_PERMISSIONS_PROMPT_MINIMUM_DISPLAYED_TIME_MS = 200;
    private static final int PUSH_NOTIFICATIONS_PERMISSIONS_REQUEST_CODE = 4162;
    /**
     * Epoch milliseconds when the prompt was requested. It is 0 when the latest request showed no
     * prompt.
     */
    private long mPushNotificationPermissionsPromptStartTime;
    /**
     * Only one promise is kept, so a second request made before the result arrives replaces the
     * first.
     */
    private Promise mRequestNotificationsPermissionPromise;

    /**
     * Static so getPushNotificationToken works without an activity instance. It stays null until
     * the token task succeeds, and it can hold a blank token.
     */
    private static String pushNotificationToken;

    public static String getPushNotificationToken() {
        return pushNotificationToken;
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "HorseshoeApp";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
     * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
     * (Paper).
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Wraps the default delegate in Expo's ReactActivityDelegateWrapper. The Fabric and
        // concurrent flags are read from DefaultNewArchitectureEntryPoint.
        return new ReactActivityDelegateWrapper(
                this,
                true,
                new DefaultReactActivityDelegate(
                        this,
                        getMainComponentName(),
                        DefaultNewArchitectureEntryPoint.getFabricEnabled(),
                        DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled()) {
                    @Override
                    protected Bundle getLaunchOptions() {
                        final Bundle bundle = new Bundle();
                        // The current time in epoch milliseconds, as a string, is passed to the
                        // root component under appLaunchTimestamp. A new value is computed each
                        // time launch options are requested.
                        bundle.putString(APPLAUNCHTIMESTAMP, String.valueOf(new Date().getTime()));
                        return bundle;
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This relies on onCreate having created the tracker.
        mInstallReferrerTracker.cleanup();
        mInstallReferrerTracker = null;
        // After cleanup, every activity in the task is finished and the process is killed.
        // System.exit follows as a second way out.
        finishAffinity();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so that fragments restored from savedInstanceState are
        // created through this factory.
        getSupportFragmentManager().setFragmentFactory(new RNScreensFragmentFactory());
        super.onCreate(savedInstanceState);

        mOnCreateIntent = getIntent();

        final MainApplication mainApplication = ((MainApplication) getApplication());
        // Called on every activity creation, not once per application.
        mainApplication.registerReactInstanceEventListener();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure, the static token keeps its previous value and no event is
                        // emitted.
                        if (!task.isSuccessful()) {
                            Log.w("MainActivity", "getInstanceId failed", task.getException());
                        } else {
                            // Get new Instance ID token
                            String deviceToken = task.getResult();

                            // Blank or null tokens are only logged. They are still stored and
                            // emitted below.
                            if ((deviceToken == null) || deviceToken.trim().equals("")) {
                                Log.w("MainActivity", "task.getResult().getToken() returned empty token: '" + deviceToken + "'");
                            }

                            pushNotificationToken = deviceToken;

                            mainApplication.emitPushTokenUpdatedEvent(deviceToken);
                        }
                    }
                });

        // Created after the token request starts. onDestroy cleans it up and sets it to null.
        mInstallReferrerTracker = new PlayInstallReferrerTracker(this);
        mInstallReferrerTracker.trackInstallReferrer();

        // Allows right-to-left layout for the application context.
        I18nUtil.getInstance().allowRTL(getApplicationContext(), true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry a data URI replace the activity's intent. Others leave getIntent
        // returning the earlier one.
        if (intent.getData() != null) {
            setIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // might be called before react context is ready, store the last focus value to be sent
        // later when react context is ready
        if (!isReactContextReady()) {
            mPendingWindowFocus = hasFocus;
            return;
        }

        // Example: focus became false while React was loading, and now true arrives with React
        // ready. super receives false, then true. If the pending and current values are both true,
        // super receives true only once.
        if (mPendingWindowFocus != null) {
            boolean pendingWindowFocus = mPendingWindowFocus;
            mPendingWindowFocus = null;

            // only send window focus if there is a change if there is one
            super.onWindowFocusChanged(pendingWindowFocus);
            if (pendingWindowFocus == hasFocus) {
                return;
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }


    private boolean isReactContextReady() {
        final MainApplication mainApplication = ((MainApplication) getApplication());
        // Ready means the React host currently holds a context. This is checked on every focus
        // change.
        final ReactContext reactContext =
                mainApplication.getReactHost().getCurrentReactContext();
        return (reactContext != null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PUSH_NOTIFICATIONS_PERMISSIONS_REQUEST_CODE) {
            // Only a single-permission POST_NOTIFICATIONS request is handled. An empty
            // grantResults array counts as denied.
            if ((permissions.length == 1) && Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0])) {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                pushNotificationsPermissionCallback(granted);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // callbackManager exists in the MainApplication
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground enter and exit calls are paired with resume and pause.
        Analytics.notifyEnterForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.notifyExitForeground();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Clear Fresco's in-memory (decoded bitmap) caches
        if (Fresco.hasBeenInitialized()) {
            // Frees decoded images held in memory. Disk caches are left as they are.
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_RUNNING_CRITICAL and every higher level clear the caches, while lower levels
        // do nothing. The hasBeenInitialized guard matches onLowMemory.
        if ((level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }

    /**
     * Every path that shows no prompt resolves false. That covers SDK below 33, permission already
     * granted, and requestOnce with a prompt already recorded. When a prompt is shown, the promise
     * is parked until the permission result arrives. A null promise is accepted, and then nothing
     * is reported.
     */
    public void requestPushNotificationsPermission(boolean requestOnce, Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // ContextCompat.checkSelfPermission can return the following:
            // 0 = PERMISSION_GRANTED
            // -1 = PERMISSION_DENIED
            final boolean isNotificationsPermissionsGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

            if (!isNotificationsPermissionsGranted) {
                mRequestNotificationsPermissionPromise = promise;

                // The flag lives in a private preference file named after the package, apart from
                // the default preferences.
                final String sharedPreferencesFileKey = this.getPackageName() + "_PREFERENCE_FILE_KEY";
                SharedPreferences sharedPref = this.getSharedPreferences(sharedPreferencesFileKey, Context.MODE_PRIVATE);

                // Reset so a start time left over from an earlier prompt can't affect the timing
                // check.
                mPushNotificationPermissionsPromptStartTime = 0;
                if (!requestOnce || !sharedPref.getBoolean("WAS_POST_NOTIFICATIONS_PERMISSION_PROMPTED_KEY", false)) {
                    SharedPreferences.Editor editor = this.getSharedPreferences(sharedPreferencesFileKey, Context.MODE_PRIVATE).edit();
                    // The flag is written before the dialog appears. A later requestOnce call
                    // therefore skips the prompt even if this one is dismissed.
                    editor.putBoolean("WAS_POST_NOTIFICATIONS_PERMISSION_PROMPTED_KEY", true);
                    editor.apply();

                    mPushNotificationPermissionsPromptStartTime = new Date().getTime();
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_NOTIFICATIONS_PERMISSIONS_REQUEST_CODE);
                } else if (promise != null) {
                    promise.resolve(false); // They're not currently granted
                }
            } else if (promise != null) {
                promise.resolve(!isNotificationsPermissionsGranted);
            }
        } else if (promise != null) { // SDK < 33 can still ask for permission through the settings app but there's no prompt so we should return false
            promise.resolve(false);
        }
    }

    /**
     * Resolves true only for a denial that arrives within 200 ms of the prompt starting. Example:
     * a denial 150 ms after the request resolves true, while a denial after 3000 ms, or any grant,
     * resolves false. Does nothing when no promise is pending, and clears the promise after
     * resolving so a repeated result is ignored.
     */
    private void pushNotificationsPermissionCallback(boolean permission_granted) {
        if (mRequestNotificationsPermissionPromise != null) {
            final long permissionsPromptDisplayedTimeMS = new Date().getTime() - mPushNotificationPermissionsPromptStartTime;

            boolean was_read_asynchronously = (!permission_granted && (permissionsPromptDisplayedTimeMS < PUSH_NOTIFICATIONS_PERMISSIONS_PROMPT_MINIMUM_DISPLAYED_TIME_MS));

            mRequestNotificationsPermissionPromise.resolve(was_read_asynchronously);

            mRequestNotificationsPermissionPromise = null;
        }
    }
}
