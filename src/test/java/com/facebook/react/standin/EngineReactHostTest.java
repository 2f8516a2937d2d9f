package com.facebook.react.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.torlelor.android.plus.backgroundtimer.RNBackgroundTimerModule;
import com.torlelor.android.plus.separator.SeparatorManager;

import expo.modules.ReactNativeHostWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineReactHostTest.App.class)
public class EngineReactHostTest {

    public static class App extends Application implements ReactApplication {
        final List<ReactContext> mInitialized = new ArrayList<>();

        @Override
        public void onCreate() {
            super.onCreate();
            try {
                SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            DefaultNewArchitectureEntryPoint.load();
            getReactNativeHost().getReactInstanceManager().addReactInstanceEventListener(mInitialized::add);
        }

        @Override
        public ReactNativeHost getReactNativeHost() {
            return new ReactNativeHostWrapper(this, new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    return new ArrayList<>(Collections.singletonList(new ReactPackage() {
                        @Override
                        public List<NativeModule> createNativeModules(ReactApplicationContext context) {
                            return Collections.singletonList(new RNBackgroundTimerModule(context));
                        }

                        @Override
                        public List<ViewManager> createViewManagers(ReactApplicationContext context) {
                            return Collections.singletonList(new SeparatorManager());
                        }
                    }));
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }
            });
        }

        @Override
        public ReactHost getReactHost() {
            return ReactNativeHostWrapper.createReactHost(getApplicationContext(), getReactNativeHost());
        }
    }

    /** Drives a React delegate as ReactActivityDelegate does when bridgeless architecture is on. */
    public static class Activity extends android.app.Activity implements DefaultHardwareBackBtnHandler {
        private ReactDelegate mDelegate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mDelegate = new ReactDelegate(this, ((App) getApplication()).getReactHost(), "TestApp", new Bundle());
            mDelegate.loadApp();
            setContentView(mDelegate.getReactRootView());
        }

        @Override
        protected void onResume() {
            super.onResume();
            mDelegate.onHostResume();
        }

        @Override
        public void invokeDefaultOnBackPressed() {
            super.onBackPressed();
        }
    }

    @Test
    public void activityStartsTheHostWithThePackagesModulesAndLogsTheirEvents() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(ReactFeatureFlags.enableBridgelessArchitecture);
        Robolectric.buildActivity(Activity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        EngineReactHost host = (EngineReactHost) app.getReactHost();
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertSame(host.getCurrentReactContext(), context);
        assertEquals(Collections.singletonList(context), app.mInitialized);
        assertEquals(LifecycleState.RESUMED, context.getLifecycleState());
        assertNotNull(host.getViewManager(new SeparatorManager().getName()));
        JsEventLog.Entry run = JsEventLog.entries().get(0);
        assertEquals("TestApp", run.name());

        context.getNativeModule(RNBackgroundTimerModule.class).setTimeout(7, 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(7, JsEventLog.named("RNBackgroundTimer.timeout").get(0).data());
    }
}
