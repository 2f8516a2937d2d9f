// Stands in for React Native's native engine under Robolectric: the ReactHost. On start (on the main
// looper, after the current work) it makes the React context, gives it an instance (EngineInstance)
// that creates every registered package's native modules and view managers, loads the bundle (its
// source URL only), tells the instance event listeners and runs the started surfaces' components;
// it carries the host's lifecycle (resume, pause, destroy) to the context.
package com.facebook.react.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.MemoryPressureRouter;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.ReleaseDevSupportManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.modules.appearance.AppearanceModule;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.runtime.internal.bolts.Task;
import com.facebook.react.runtime.internal.bolts.TaskCompletionSource;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class EngineReactHost implements ReactHost {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final JSBundleLoader mBundleLoader;
    /**
     * This is always the release manager, so no developer menu, packager reload or error overlay
     * is ever offered. A React Native host with developer support turned on offers them.
     */
    private final DevSupportManager mDevSupportManager = new ReleaseDevSupportManager();
    private final MemoryPressureRouter mMemoryPressureRouter;
    private final List<ReactInstanceEventListener> mInstanceEventListeners = new CopyOnWriteArrayList<>();
    private final List<Function0<Unit>> mBeforeDestroyListeners = new CopyOnWriteArrayList<>();
    private final List<EngineReactSurface> mSurfaces = new CopyOnWriteArrayList<>();
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TaskCompletionSource<Void> mStartTask;
    private Activity mActivity;
    private BridgeReactContext mContext;
    private EngineInstance mInstance;

    public EngineReactHost(Context applicationContext, List<ReactPackage> packages, JSBundleLoader bundleLoader) {
        mApplicationContext = applicationContext;
        mPackages = new ArrayList<>(packages);
        mBundleLoader = bundleLoader;
        mMemoryPressureRouter = new MemoryPressureRouter(applicationContext);
        JsEventLog.clear();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>(mPackages);
    }

    /** The view manager of the given name from the registered packages, or null (also before start). */
    public ViewManager getViewManager(String name) {
        return mInstance == null ? null : mInstance.getViewManager(name);
    }

    List<EngineReactSurface> getSurfaces() {
        return mSurfaces;
    }

    void removeSurface(EngineReactSurface surface) {
        mSurfaces.remove(surface);
    }

    /**
     * Starts the instance as the engine does, after the current main-thread work (so listeners
     * added right after an activity's creation still hear of it): the context is made and resumed
     * if the host is, the listeners are told, and running surfaces run their components.
     */
    @Override
    public TaskInterface<Void> start() {
        if (mStartTask == null) {
            TaskCompletionSource<Void> startTask = new TaskCompletionSource<>();
            mStartTask = startTask;
            mHandler.post(() -> {
                if (mStartTask == startTask) createContext();
                startTask.trySetResult(null);
            });
        }
        return mStartTask.getTask();
    }

    private void createContext() {
        BridgeReactContext context = new BridgeReactContext(mApplicationContext);
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context);
        EngineInstance instance = new EngineInstance(context, this);
        context.initializeWithInstance(instance);
        mInstance = instance;
        mBundleLoader.loadScript(instance);
        instance.createModules(mPackages);
        instance.runJSBundle();
        mContext = context;
        if (mLifecycleState == LifecycleState.RESUMED) {
            context.onHostResume(mActivity);
        }
        for (ReactInstanceEventListener listener : mInstanceEventListeners) {
            listener.onReactContextInitialized(context);
        }
        for (EngineReactSurface surface : mSurfaces) {
            if (surface.isRunning()) surface.runApplication();
        }
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return mContext;
    }

    @Override
    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    @Override
    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        return mInstance == null ? null : mInstance.getReactQueueConfiguration();
    }

    @Override
    public MemoryPressureRouter getMemoryPressureRouter() {
        return mMemoryPressureRouter;
    }

    @Override
    public boolean onBackPressed() {
        if (mContext == null) return false;
        mContext.emitDeviceEvent("hardwareBackPress");
        return true;
    }

    @Override
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        onHostResume(activity);
    }

    @Override
    public void onHostResume(Activity activity) {
        mActivity = activity;
        if (mContext == null) {
            mLifecycleState = LifecycleState.RESUMED;
            start();
        } else if (mLifecycleState != LifecycleState.RESUMED) {
            mContext.onHostResume(activity);
            mLifecycleState = LifecycleState.RESUMED;
        }
    }

    @Override
    public void onHostLeaveHint(Activity activity) {
        if (mContext != null) mContext.onUserLeaveHint(activity);
    }

    @Override
    public void onHostPause(Activity activity) {
        if (activity == null || activity == mActivity) onHostPause();
    }

    @Override
    public void onHostPause() {
        if (mContext != null && mLifecycleState == LifecycleState.RESUMED) mContext.onHostPause();
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    @Override
    public void onHostDestroy() {
        if (mContext != null && mLifecycleState == LifecycleState.RESUMED) mContext.onHostPause();
        if (mContext != null && mLifecycleState != LifecycleState.BEFORE_CREATE) mContext.onHostDestroy();
        mLifecycleState = LifecycleState.BEFORE_CREATE;
        mActivity = null;
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (activity == mActivity) onHostDestroy();
    }

    @Override
    public ReactSurface createSurface(Context context, String moduleName, android.os.Bundle initialProps) {
        EngineReactSurface surface = new EngineReactSurface(this, context, moduleName, initialProps);
        mSurfaces.add(surface);
        return surface;
    }

    @Override
    public TaskInterface<Void> reload(String reason) {
        tearDown();
        return start();
    }

    @Override
    public TaskInterface<Void> destroy(String reason, Exception ex) {
        onHostDestroy();
        tearDown();
        // The reason and exception are ignored, and the task returned is already complete. React
        // Native's host tears down asynchronously and completes its task afterwards.
        return Task.forResult(null);
    }

    @Override
    public void invalidate() {
        destroy("invalidate", null);
    }

    private void tearDown() {
        mStartTask = null;
        if (mContext == null) return;
        for (Function0<Unit> listener : mBeforeDestroyListeners) {
            listener.invoke();
        }
        if (mLifecycleState == LifecycleState.RESUMED) mContext.onHostPause();
        if (mLifecycleState != LifecycleState.BEFORE_CREATE) mContext.onHostDestroy();
        mContext.destroy();
        mContext = null;
        mInstance = null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mContext != null) mContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChange(boolean hasFocus) {
        if (mContext != null) mContext.onWindowFocusChange(hasFocus);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mContext == null) return;
        String action = intent.getAction();
        if (intent.getData() != null && (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {
            new DeviceEventManagerModule(mContext, null).emitNewIntentReceived(intent.getData());
        }
        mContext.onNewIntent(mContext.getCurrentActivity(), intent);
    }

    @Override
    public void onConfigurationChanged(Context updatedContext) {
        AppearanceModule appearance = mContext == null ? null : mContext.getNativeModule(AppearanceModule.class);
        if (appearance != null) appearance.onConfigurationChanged(updatedContext);
    }

    @Override
    public void addBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {
        mBeforeDestroyListeners.add(onBeforeDestroy);
    }

    @Override
    public void removeBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {
        mBeforeDestroyListeners.remove(onBeforeDestroy);
    }

    @Override
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mInstanceEventListeners.add(listener);
    }

    @Override
    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mInstanceEventListeners.remove(listener);
    }
}
