/*
 * Starts the Android process for a React Native app. onCreate loads native libraries, starts a
 * security-provider update, records the version code, registers a restart receiver, and starts the
 * analytics, image, fraud, push and remote-config SDKs before handing off to the Expo lifecycle
 * dispatcher. The React host comes from mReactNativeHost through getReactHost. Once a React
 * context exists, onReactContextInitialized sets mJavascriptBundleDidLoad, and from then on push
 * token updates are forwarded to JavaScript as "remoteNotificationsRegistered" events. Calls to
 * emitPushTokenUpdatedEvent made before that flag is set are dropped, not queued.
 */
package com.torlelor.android.plus;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import com.torlelor.android.plus.analytics.RNComScore;
import com.torlelor.android.plus.assetmanager.BundleFileRule;
import com.torlelor.android.plus.evreren.PXManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iterable.iterableapi.IterableApi;

import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ReactNativeHostWrapper;

import java.io.IOException;

public class MainApplication  extends Application implements ReactApplication, ReactInstanceManager.ReactInstanceEventListener {
    private static final String TAG = "MainApplication";
    /**
     * Created once when the class loads and shared by the whole process; same-package code reaches
     * it through getCallbackManager.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();
    /**
     * Set from the React context callback and read in emitPushTokenUpdatedEvent, possibly on the
     * AsyncTask thread; nothing here resets it to false.
     */
    private boolean mJavascriptBundleDidLoad = false;
    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * The Expo wrapper delegates to HorseshoeReactNativeHost so that Expo modules can take part in
     * host creation.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHostWrapper(this, new HorseshoeReactNativeHost(this));

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public ReactHost getReactHost() {
        // Each call asks ReactNativeHostWrapper.createReactHost for the host; this class keeps no
        // field of its own for it.
        return ReactNativeHostWrapper.createReactHost(getApplicationContext(), getReactNativeHost());
    }

    private void upgradeSecurityProvider()
    {
        // Install the most up-to-date GmsCore provider on the device. If that
        // fails, show a Google Play services error notification.
        ProviderInstaller.installIfNeededAsync(MainApplication.this, new ProviderInstaller.ProviderInstallListener()
        {
            @Override
            public void onProviderInstalled()
            {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent)
            {
                // Only the failure path acts, by posting a Play services notification, since there
                // is no activity here to show a dialog from.
                GoogleApiAvailability.getInstance().showErrorNotification(MainApplication.this, errorCode);
            }
        });
    }

    /**
     * BundlePicker.restartAppImmediately asks for a manual relaunch, so that the React host is made
     * anew with the downloaded bundle: the launch intent starts in a new, cleared task and the
     * process ends.
     */
    private void registerRestartReceiver()
    {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // NEW_TASK with CLEAR_TASK drops every existing activity, and the process is
                // killed right after startActivity, so the relaunched activity runs in a fresh
                // process.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
                Process.killProcess(Process.myPid());
            }
        };
        // The action string must match the one the restart request broadcasts, or this receiver
        // never fires.
        IntentFilter filter = new IntentFilter("com.torlelor.android.horseshoe.restart");
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void initializeFresco()
    {
        // Fresco initialization with configuration
        Context context = FacebookSdk.getApplicationContext();
        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(context)
            .setBitmapMemoryCacheParamsSupplier(new CustomBitmapMemoryCacheParamsSupplier(context))
            .setDownsampleEnabled(true)
            .build();
        Fresco.initialize(context, imagePipelineConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try
        {
            // SoLoader is set up before any other native-backed SDK starts; an IOException is only
            // printed and startup carries on.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        upgradeSecurityProvider();

        try {
            // The downloaded bundle's file name carries the app's version code.
            BundleFileRule.setAppVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the setter is never called and startup continues.
            e.printStackTrace();
        }
        // Registered early in onCreate, so a restart broadcast can be handled before the React
        // host is built.
        registerRestartReceiver();

        IterableApi.setContext(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        initializeFresco();

        // A staging app id stored in preferences overrides the production one
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The lookup defaults to null, so the production id is used only when no staging id is
        // stored; for example, a stored staging id wins over R.string.perimeter_x_prod_app_id.
        String pxAppId = sharedPref.getString("kPxStagingApplicationIdKey", null);
        if (pxAppId == null) {
            pxAppId = getString(R.string.perimeter_x_prod_app_id);
        }
        PXManager.getInstance().start(this, pxAppId);

        RNComScore.initializeComScore(this);
        // Enable the TurboModule system
        DefaultNewArchitectureEntryPoint.load();
        // Runs asynchronously; onCreate does not wait for the fetch.
        fetchRemoteConfig();

        AppLinkData.fetchDeferredAppLinkData(this,
            new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    //process app link data if available
                    if((appLinkData != null) && (appLinkData.getTargetUri() != null)) {
                        Intent targetIntent = new Intent(Intent.ACTION_VIEW, appLinkData.getTargetUri());
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(targetIntent);
                    }
                    //if app link data is null then proceed with standard app flow
                }
            }
        );

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.this);

        if (firebaseAnalytics != null) {
            // Set default params to include in logged events
            Bundle defaultParams = new Bundle();
            defaultParams.putString("event_name", null);
            defaultParams.putString("event_category", null);
            defaultParams.putString("media_player", null);
            defaultParams.putString("media_technology", null);
            firebaseAnalytics.setDefaultEventParameters(defaultParams);
        }

        // Called last, so Expo modules see the other SDKs already started.
        ApplicationLifecycleDispatcher.onApplicationCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Expo modules are told of the change only after the platform has applied it.
        ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig);
    }

    public void emitPushTokenUpdatedEvent(final String newToken){
        // Before the first React context is ready, the event is skipped instead of looking up a
        // context to emit on.
        if(mJavascriptBundleDidLoad){
            WritableMap map = Arguments.createMap();
            // A null token is sent as an empty string, so JavaScript always gets a string under
            // "deviceToken".
            map.putString("deviceToken", newToken != null ? newToken : "");
            ReactContext context = getReactHost().getCurrentReactContext();
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("remoteNotificationsRegistered", map);
        }
    }

    protected void registerReactInstanceEventListener(){
        // onReactContextInitialized only fires after this listener has been added to the host.
        getReactHost().addReactInstanceEventListener(this);
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        mJavascriptBundleDidLoad = true;

        // The stored token is read and emitted off the calling thread; a null token sends nothing
        // here.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final String deviceToken = MainActivity.getPushNotificationToken();
                if(deviceToken != null){
                    emitPushTokenUpdatedEvent(deviceToken);
                }

            }
        });
    }

    private void fetchRemoteConfig() {
        // 60 * 60 * 2 = 7200 seconds, so cached values younger than two hours are reused instead
        // of refetched; on success, activate makes the fetched values visible, and failures have
        // no listener.
        FirebaseRemoteConfig.getInstance().fetch(60 * 60 * 2)
                .addOnSuccessListener(v -> {
                    FirebaseRemoteConfig.getInstance().activate();
                });
    }
}
