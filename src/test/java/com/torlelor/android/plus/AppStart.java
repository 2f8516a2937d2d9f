package com.torlelor.android.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Starts the app under Robolectric and prints what it shows and what reached JavaScript, one part per
 * method. Run with {@code mvn -B -q test-compile exec:exec@start}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity (created, started, resumed; never destroyed, which ends the process). */
    public static ActivityController<MainActivity> startMainActivity() throws ReflectiveOperationException {
        prepareLaunch();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Launches MainActivity and returns the app's started React context. */
    public static ReactContext context() {
        try {
            startMainActivity();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return host().getCurrentReactContext();
    }

    public static EngineReactHost host() {
        return (EngineReactHost) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost();
    }

    /** A promise as JavaScript passes it: adds the resolved value, or "rejected CODE", to settled. */
    public static PromiseImpl promise(List<Object> settled) {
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
        FirebaseApp.clearInstancesForTest();
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent bind = new Intent(app, MediaPlayerService.class);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(bind));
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
        for (JsEventLog.Entry entry : JsEventLog.entries()) {
            System.out.println("  " + entry.module + "." + entry.method + " " + entry.args);
        }
    }
}
