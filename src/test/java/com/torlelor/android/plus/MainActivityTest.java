/*
 * Exercises MainActivity under Robolectric through AppStart's launch helpers, reading what reached
 * JavaScript from JsEventLog. The tests cover the launch and its React packages, the push token
 * from Firebase, window focus replay across reloads, and the notification permission prompt. They
 * also cover the activity's result, memory, intent, referrer and foreground callbacks. promise
 * records each resolved value, or the word rejected, in mResolved, which the permission test
 * compares in order. awaitJs polls the main looper because some events are sent from other
 * threads.
 */
package com.torlelor.android.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.comscore.Analytics;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.standin.EngineReactHost;
import com.facebook.react.standin.JsEventLog;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.torlelor.android.plus.analytics.MyReferralReceiver;
import com.torlelor.android.plus.evreren.PXBridge;
import com.torlelor.android.plus.evreren.PXBridgePackage;
import com.torlelor.android.plus.parsely.ParselyNativeTracker;
import com.torlelor.android.plus.parsely.ParselyNativeTrackerPackager;
import com.torlelor.android.plus.pushnotifications.BBPushNotificationsModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by promise() in settle order. JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Object> mResolved = new ArrayList<>();

    private ReactHost host() {
        return ((ReactApplication) mApp).getReactHost();
    }

    private PromiseImpl promise() {
        // A rejection records only the word rejected and drops its code, unlike AppStart.promise.
        return new PromiseImpl(args -> mResolved.add(args[0]), args -> mResolved.add("rejected"));
    }

    /** Idles the main looper until JS has received the event, which some paths send from a background thread. */
    private static List<JsEventLog.Entry> awaitJs(String name) throws InterruptedException {
        // Runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds, after which
        // the possibly empty list is returned for the assertions to reject.
        for (int i = 0; i < 500 && JsEventLog.named(name).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return JsEventLog.named(name);
    }

    @Test
    public void launchHostsHorseshoeAppWithItsLaunchTimestampAndEveryRegisteredPackage() throws Exception {
        // Taken before launch so the timestamp JavaScript receives can be bounded on both sides.
        long before = new java.util.Date().getTime();
        AppStart.startMainActivity();

        JsEventLog.Entry run = JsEventLog.named("HorseshoeApp").get(0);
        assertEquals("runApplication", run.method);
        // The timestamp arrives inside initialProps as a string of milliseconds, hence parseLong
        // rather than a number read.
        long launched = Long.parseLong(((ReadableMap) run.data()).getMap("initialProps").getString("appLaunchTimestamp"));
        assertTrue(launched >= before && launched <= new java.util.Date().getTime());
        List<Class<?>> packages = new ArrayList<>();
        ((EngineReactHost) host()).getPackages().forEach(p -> packages.add(p.getClass()));
        // Packages are compared as classes in order, so adding, dropping or reordering one on the
        // host fails here.
        assertEquals(List.of(MainReactPackage.class, HorseshoeReactPackage.class, PXBridgePackage.class,
                ParselyNativeTrackerPackager.class), packages);
        ReactContext context = host().getCurrentReactContext();
        assertTrue(context.hasNativeModule(HorseshoeConfiguration.class));
        assertTrue(context.hasNativeModule(PXBridge.class));
        assertTrue(context.hasNativeModule(ParselyNativeTracker.class));
        assertNotNull(context.getNativeModule(FrescoModule.class));
        // The application keeps one React Native host, as React Native expects.
        assertSame(((ReactApplication) mApp).getReactNativeHost(), ((ReactApplication) mApp).getReactNativeHost());
    }

    @Test
    public void pushTokenFromFirebaseIsKeptAndSentToJsAfterTheContextAndOnEachNewContext() throws Exception {
        // A token Firebase Messaging already holds from an earlier registration, which getToken answers.
        new java.io.File(mApp.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        String version = String.valueOf(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode);
        // The entry pairs the token with the installed versionCode and the current time. commit
        // writes it synchronously, so it is in place before the launch asks Firebase for the
        // token.
        mApp.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + mApp.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject()
                        .put("token", "device-token").put("appVersion", version)
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        AppStart.startMainActivity();

        // The token is read from the last event found, and the activity's static getter must hold
        // the same value.
        List<JsEventLog.Entry> sent = awaitJs("remoteNotificationsRegistered");
        assertEquals("device-token", MainActivity.getPushNotificationToken());
        assertEquals("device-token", ((ReadableMap) sent.get(sent.size() - 1).data()).getString("deviceToken"));

        // A token that arrived before the context is sent once the new context is initialized.
        host().reload("test");
        // Clearing right after the reload request means the event found next was sent for the
        // reloaded context, not left over from the first launch.
        JsEventLog.clear();
        sent = awaitJs("remoteNotificationsRegistered");
        assertEquals("device-token", ((ReadableMap) sent.get(0).data()).getString("deviceToken"));
    }

    @Test
    public void windowFocusWaitsForTheContextThenReplaysTheLastHeldValueAndOnlyAChange() throws Exception {
        // Launched by hand without startMainActivity's idle, so the two focus changes arrive
        // before the React context exists and only the last one, true, is held.
        AppStart.prepareLaunch();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> reached = new ArrayList<>();
        host().getCurrentReactContext().addWindowFocusChangeListener(reached::add);

        // The held true equals this call's true, so nothing is replayed and the listener sees a
        // single true.
        activity.onWindowFocusChanged(true);
        assertEquals(List.of(true), reached);
        activity.onWindowFocusChanged(false);
        assertEquals(List.of(true, false), reached);

        // A held value that differs from the current one is replayed before it.
        host().reload("test");
        // After the reload, false is held; idling lets the new context start before its listener
        // is added.
        activity.onWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        reached.clear();
        host().getCurrentReactContext().addWindowFocusChangeListener(reached::add);
        activity.onWindowFocusChanged(true);
        assertEquals(List.of(false, true), reached);
    }

    @Test
    public void notificationPermissionPromptsOnceAndOnlyAFastDenialResolvesTrue() throws Exception {
        MainActivity activity = AppStart.startMainActivity().get();
        BBPushNotificationsModule module = host().getCurrentReactContext().getNativeModule(BBPushNotificationsModule.class);
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        int denied = PackageManager.PERMISSION_DENIED;

        module.requestPushNotificationsPermission(promise());
        // The prompt uses request code 4162 and records in the app's preference file that the
        // permission was prompted.
        assertEquals(4162, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(activity.getSharedPreferences(mApp.getPackageName() + "_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .getBoolean("WAS_POST_NOTIFICATIONS_PERMISSION_PROMPTED_KEY", false));
        // Results with another request code or for another permission leave the promise pending.
        activity.onRequestPermissionsResult(1, permission, new int[] {denied});
        activity.onRequestPermissionsResult(4162, new String[] {Manifest.permission.CAMERA}, new int[] {denied});
        assertTrue(mResolved.isEmpty());
        activity.onRequestPermissionsResult(4162, permission, new int[] {denied});
        // A second result for the same prompt adds nothing, as the list still holds one entry.
        activity.onRequestPermissionsResult(4162, permission, new int[] {denied});
        assertEquals(List.of(true), mResolved);

        module.requestPushNotificationsPermission(promise());
        // Waiting 250 ms makes the next denial slow, which resolves false rather than true.
        Thread.sleep(250);
        activity.onRequestPermissionsResult(4162, permission, new int[] {denied});
        module.requestPushNotificationsPermission(promise());
        activity.onRequestPermissionsResult(4162, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        Object lastPrompt = shadowOf(activity).getLastRequestedPermission();
        // With true passed, the activity settles without a new prompt, as the unchanged last
        // request shows.
        activity.requestPushNotificationsPermission(true, promise());
        assertSame(lastPrompt, shadowOf(activity).getLastRequestedPermission());
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        module.requestPushNotificationsPermission(promise());
        // Each of the five requests settles once: only the fast denial gives true, and the four
        // later requests all give false.
        assertEquals(List.of(true, false, false, false, false), mResolved);
    }

    @Test
    public void activityForwardsResultsTrimsImageCachesKeepsOnlyIntentsWithDataAndTracksTheReferrer() throws Exception {
        // Cleared so the list holds only this launch's notifications.
        Analytics.getNotifications().clear();
        ActivityController<MainActivity> controller = AppStart.startMainActivity();
        MainActivity activity = controller.get();
        assertEquals(List.of("enterForeground"), Analytics.getNotifications());
        // The same code is registered and then sent, so the result reaches this callback only if
        // the activity forwards it to the application's callback manager.
        List<Integer> results = new ArrayList<>();
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(64206, (code, data) -> results.add(code));
        activity.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(Activity.RESULT_OK), results);

        MemoryCache<com.facebook.cache.common.CacheKey, CloseableImage> cache = Fresco.getImagePipeline().getBitmapMemoryCache();
        Runnable cacheImage = () -> cache.cache(new SimpleCacheKey("image"), CloseableReference.of(CloseableStaticBitmap.of(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), bitmap -> { }, ImmutableQualityInfo.FULL_QUALITY, 0)));
        cacheImage.run();
        // RUNNING_LOW keeps the single cached image; of the two levels, only RUNNING_CRITICAL
        // empties the cache.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, cache.getCount());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(0, cache.getCount());
        cacheImage.run();
        // onLowMemory also empties the cache, which is checked after caching the image again.
        activity.onLowMemory();
        assertEquals(0, cache.getCount());

        Intent launch = activity.getIntent();
        // A VIEW intent without data is dropped: getIntent still returns the launch intent and no
        // url event reaches JavaScript.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertSame(launch, activity.getIntent());
        assertTrue(JsEventLog.named("url").isEmpty());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/story"));
        activity.onNewIntent(link);
        assertSame(link, activity.getIntent());
        // React Native's host sends a link opened while the app runs to JS, as Linking's url event.
        assertEquals("https://example.com/story", ((ReadableMap) JsEventLog.named("url").get(0).data()).getString("url"));

        // The install referrer broadcast hands on its referrer extra unchanged, as the tracking
        // receiver's stored value shows.
        new MyReferralReceiver().onReceive(mApp, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=broadcast"));
        assertEquals("utm_source=broadcast", CampaignTrackingReceiver.getReferrer());

        // Pausing adds exitForeground after enterForeground, so the two notifications follow
        // resume and pause.
        controller.pause();
        assertEquals(List.of("enterForeground", "exitForeground"), Analytics.getNotifications());
    }

}
