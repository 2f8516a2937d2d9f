/*
 * Boots the app under Robolectric and prints what it shows. It runs both as a JUnit class and as a
 * program whose main runs it and exits with the result. Other tests share its helpers:
 * prepareLaunch resets Firebase and binds a media player service, and startMainActivity calls it
 * before driving MainActivity to resumed and draining the main looper. context and host reach the
 * React host, and promise records how a call settled. Tests run in name order, so app prints
 * before carMediaBrowser.
 */
package com.torlelor.android.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.standin.EngineReactHost;
import com.facebook.react.standin.JsEventLog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.torlelor.android.plus.mediaplayer.MediaPlayerService;
import com.torlelor.android.plus.shared.BloombergMediaBrowserServiceTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import stubs.contentapi.ContentApiServer;
import stubs.mediasession.ShadowMediaSessionService;

/**
 * Starts the app under Robolectric and prints what it shows and what reached JavaScript, one part per
 * method. Run with {@code mvn -B -q test-compile exec:exec@start}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = MainApplication.class)
public class AppStart {
    /** The media player service made at the last launch. */
    public static MediaPlayerService sMediaPlayerService;

    public static void main(String[] args) {
        // Runs this class through JUnit directly, prints each failure's stack trace, and exits
        // with 0 only when every test passed, so the exit status tells a script the outcome.
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity (created, started, resumed; never destroyed, which ends the process). */
    public static ActivityController<MainActivity> startMainActivity() throws ReflectiveOperationException {
        prepareLaunch();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Idling the main looper runs whatever the launch posted to the main thread, so callers
        // see its results as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Launches MainActivity and returns the app's started React context. */
    public static ReactContext context() {
        try {
            startMainActivity();
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection failure so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return host().getCurrentReactContext();
    }

    public static EngineReactHost host() {
        // Casts to EngineReactHost so callers get getPackages and the other methods that type
        // adds.
        return (EngineReactHost) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost();
    }

    /** A promise as JavaScript passes it: adds the resolved value, or "rejected CODE", to settled. */
    public static PromiseImpl promise(List<Object> settled) {
        // A resolve with no arguments records null, and a rejection reads the code from its first
        // argument's map. Both kinds land in one list in the order they settled.
        return new PromiseImpl(args -> settled.add(args.length > 0 ? args[0] : null),
                args -> settled.add("rejected " + ((ReadableMap) args[0]).getString("code")));
    }

    /**
     * Does what Android does at a launch and Robolectric leaves out: runs the manifest's Firebase init
     * provider as in a fresh process (Firebase's apps and Messaging's token store outlive Robolectric's
     * application between tests), and makes the media player service that the app binds.
     */
    public static void prepareLaunch() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // Dropping every FirebaseApp lets the init provider below create the default app again
        // instead of finding the one from an earlier test.
        FirebaseApp.clearInstancesForTest();
        // The store-clearing method is private, so it is looked up and made accessible by
        // reflection; it is static, hence the null target.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        // The authority is the package name plus the provider suffix, as the manifest would
        // register it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent bind = new Intent(app, MediaPlayerService.class);
        // The service is created but never started; the static field keeps it for tests to
        // inspect.
        sMediaPlayerService = Robolectric.buildService(MediaPlayerService.class, bind).create().get();
        // Hands this service's binder to any bind with this intent, so the app connects to the
        // same instance that sMediaPlayerService holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaPlayerService.class),
                sMediaPlayerService.onBind(bind));
    }

    @Test
    public void app() throws ReflectiveOperationException {
        MainActivity activity = startMainActivity().get();
        ReactContext context = ((ReactApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
        System.out.println("== App");
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + ", " + activity.getLifecycle().getCurrentState()
                + ", React context " + context.getLifecycleState());
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Root view: " + content.getClass().getName());
        System.out.println("Push token: " + MainActivity.getPushNotificationToken());
        System.out.println("Reached JS:");
        // Prints every entry JsEventLog holds, one per line, as module.method followed by its
        // arguments.
        for (JsEventLog.Entry entry : JsEventLog.entries()) {
            System.out.println("  " + entry.module + "." + entry.method + " " + entry.args);
        }
    }

    /**
     * Starts the media browser for cars against the content API stand-in as a car's media browser does and
     * prints its tree: the root's tabs, their lists, and the lists within those.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowMediaSessionService.Session.class, ShadowMediaSessionService.Controller.class,
            ShadowMediaSessionService.Controls.class})
    public void carMediaBrowser() {
        // The server starts first so its base URL is in the content.api.url property before the
        // service starts.
        ContentApiServer server = ContentApiServer.start();
        System.setProperty("content.api.url", server.baseUrl());
        // The app's HTTP log goes to logcat on Android; on the JVM it would fill the console.
        Logger httpLog = Logger.getLogger(OkHttpClient.class.getName());
        httpLog.setLevel(Level.WARNING);
        try {
            Application app = RuntimeEnvironment.getApplication();
            BloombergMediaBrowserServiceTest.startService(app);
            MediaBrowserCompat browser = BloombergMediaBrowserServiceTest.connectBrowser(app);
            System.out.println("== Car media browser (content API " + server.baseUrl() + ")");
            System.out.println("Root: " + browser.getRoot());
            // Walking starts at level 1, so tabs print with one indent and nesting stops at level
            // 3.
            printMediaTree(browser, browser.getRoot(), 1);
        } finally {
            // Runs even if a step throws; a null level makes the HTTP logger inherit its parent's
            // level again.
            server.stop();
            httpLog.setLevel(null);
        }
    }

    /** Prints the first children of a media id, title and media id each, down to two levels below the tabs. */
    private static void printMediaTree(MediaBrowserCompat browser, String parentId, int level) {
        List<MediaBrowserCompat.MediaItem> items = BloombergMediaBrowserServiceTest.load(browser, parentId);
        String indent = "  ".repeat(level);
        // Only the first four children print. With ten children, four lines appear and the check
        // below adds one more line, '... 6 more'.
        for (MediaBrowserCompat.MediaItem item : items.subList(0, Math.min(items.size(), 4))) {
            System.out.println(indent + item.getDescription().getTitle() + " [" + item.getMediaId() + "]");
            // Only browsable items below level 3 are opened: tabs at level 1 and their lists at
            // level 2 expand, while level 3 items print without being opened.
            if (item.isBrowsable() && level < 3) {
                printMediaTree(browser, item.getMediaId(), level + 1);
            }
        }
        if (items.size() > 4) {
            System.out.println(indent + "... " + (items.size() - 4) + " more");
        }
    }
}
