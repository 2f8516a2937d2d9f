// Stands in for React Native's native engine under Robolectric: the running instance behind a React
// context (the CatalystInstance), holding the packages' native modules and view managers, with its
// native modules queue on a background thread, its JavaScript queue on the main looper and its
// JavaScript modules answered by JsEventLog.
package com.facebook.react.standin;

import android.content.res.AssetManager;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.internal.turbomodule.core.interfaces.TurboModuleRegistry;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.turbomodule.core.interfaces.NativeMethodCallInvokerHolder;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EngineInstance implements CatalystInstance {
    private final BridgeReactContext mContext;
    private final ReactQueueConfiguration mQueueConfiguration;
    private final EngineUIManager mUIManager;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<String, BaseReactPackage> mLazyModulePackages = new HashMap<>();
    private final Map<String, String> mLazyModuleClasses = new HashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final Map<String, ViewManagerOnDemandReactPackage> mLazyViewManagerPackages = new HashMap<>();
    private final Map<Class<?>, Object> mJSModules = new ConcurrentHashMap<>();
    private String mSourceURL;
    private boolean mHasRunJSBundle;
    private boolean mDestroyed;

    EngineInstance(BridgeReactContext context, EngineReactHost host) {
        mContext = context;
        // The JavaScript queue runs on the main looper here. React Native's default gives it a
        // background thread of its own. An exception on either queue is rethrown, wrapped in a
        // RuntimeException, rather than handed to the host.
        mQueueConfiguration = ReactQueueConfigurationImpl.create(
                new ReactQueueConfigurationSpec(MessageQueueThreadSpec.newBackgroundThreadSpec("native_modules"), MessageQueueThreadSpec.mainThreadSpec()),
                e -> {
                    throw new RuntimeException(e);
                });
        mUIManager = new EngineUIManager(context, host);
    }

    /**
     * Creates the packages' native modules and view managers: plain packages all at once, lazy
     * packages (BaseReactPackage, ViewManagerOnDemandReactPackage) on first lookup, except
     * modules that ask for eager initialization. Then initializes the created modules.
     */
    synchronized void createModules(List<ReactPackage> packages) {
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof BaseReactPackage) {
                BaseReactPackage basePackage = (BaseReactPackage) reactPackage;
                for (ReactModuleInfo info : basePackage.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                    mModules.remove(info.name());
                    mLazyModulePackages.put(info.name(), basePackage);
                    mLazyModuleClasses.put(info.className(), info.name());
                }
            } else {
                for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                    mLazyModulePackages.remove(module.getName());
                    mModules.put(module.getName(), module);
                }
            }
            if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
                ViewManagerOnDemandReactPackage onDemand = (ViewManagerOnDemandReactPackage) reactPackage;
                for (String name : onDemand.getViewManagerNames(mContext)) {
                    mLazyViewManagerPackages.put(name, onDemand);
                }
            } else {
                for (ViewManager viewManager : reactPackage.createViewManagers(mContext)) {
                    mViewManagers.put(viewManager.getName(), viewManager);
                }
            }
        }
        for (NativeModule module : new ArrayList<>(mModules.values())) {
            module.initialize();
        }
        for (BaseReactPackage basePackage : new ArrayList<>(mLazyModulePackages.values())) {
            for (ReactModuleInfo info : basePackage.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                if (info.needsEagerInit() && mLazyModulePackages.get(info.name()) == basePackage) {
                    getNativeModule(info.name());
                }
            }
        }
    }

    synchronized ViewManager getViewManager(String name) {
        ViewManager viewManager = mViewManagers.get(name);
        ViewManagerOnDemandReactPackage onDemand = mLazyViewManagerPackages.remove(name);
        if (viewManager == null && onDemand != null) {
            viewManager = onDemand.createViewManager(mContext, name);
            if (viewManager != null) mViewManagers.put(name, viewManager);
        }
        return viewManager;
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        return mQueueConfiguration;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Each interface gets one cached object from JsEventLog, made on first request. Nothing
        // reaches a JavaScript runtime, unlike React Native's instance, whose module proxies queue
        // calls into JavaScript.
        return jsInterface.cast(mJSModules.computeIfAbsent(jsInterface, c -> JsEventLog.module(jsInterface)));
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return getNativeModule(nativeModuleInterface) != null;
    }

    @Override
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mModules.values()) {
            if (nativeModuleInterface.isInstance(module)) return nativeModuleInterface.cast(module);
        }
        String name = mLazyModuleClasses.get(nativeModuleInterface.getName());
        return name == null ? null : nativeModuleInterface.cast(getNativeModule(name));
    }

    @Override
    public synchronized NativeModule getNativeModule(String moduleName) {
        NativeModule module = mModules.get(moduleName);
        BaseReactPackage basePackage = mLazyModulePackages.remove(moduleName);
        if (module == null && basePackage != null) {
            module = basePackage.getModule(moduleName, mContext);
            if (module != null) {
                mModules.put(moduleName, module);
                module.initialize();
            }
        }
        return module;
    }

    @Override
    public synchronized Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(mModules.values());
    }

    @Override
    public UIManager getFabricUIManager() {
        return mUIManager;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        if (mDestroyed) return;
        mDestroyed = true;
        for (NativeModule module : mModules.values()) {
            module.invalidate();
        }
        mQueueConfiguration.destroy();
    }

    @Override
    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
        // Only the URL is kept, and the script is neither read nor run. React Native loads it into
        // its JavaScript engine. loadScriptFromFile below does the same as this method.
        mSourceURL = assetURL;
    }

    @Override
    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        mSourceURL = sourceURL;
    }

    @Override
    public void setSourceURLs(String deviceURL, String remoteURL) {
        mSourceURL = remoteURL;
    }

    @Override
    public String getSourceURL() {
        return mSourceURL;
    }

    @Override
    public void runJSBundle() {
        // This only sets the flag that hasRunJSBundle reads, and no script runs. React Native's
        // instance starts the loaded bundle here.
        mHasRunJSBundle = true;
    }

    @Override
    public boolean hasRunJSBundle() {
        return mHasRunJSBundle;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void handleMemoryPressure(int level) {
    }

    @Override
    public void loadSplitBundleFromFile(String fileName, String sourceURL) {
        throw new UnsupportedOperationException("loadSplitBundleFromFile");
    }

    @Override
    public void invokeCallback(int callbackID, NativeArrayInterface arguments) {
        throw new UnsupportedOperationException("invokeCallback");
    }

    @Override
    public void callFunction(String module, String method, NativeArray arguments) {
        // This throws, where React Native queues the call for JavaScript. Code run against this
        // stub reaches JavaScript only through getJSModule.
        throw new UnsupportedOperationException("callFunction");
    }

    @Override
    public void extendNativeModules(NativeModuleRegistry modules) {
        throw new UnsupportedOperationException("extendNativeModules");
    }

    @Override
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void registerSegment(int segmentId, String path) {
        throw new UnsupportedOperationException("registerSegment");
    }

    @Override
    public void setGlobalVariable(String propName, String jsonValue) {
        throw new UnsupportedOperationException("setGlobalVariable");
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        throw new UnsupportedOperationException("getJavaScriptContextHolder");
    }

    @Override
    public RuntimeExecutor getRuntimeExecutor() {
        throw new UnsupportedOperationException("getRuntimeExecutor");
    }

    @Override
    public RuntimeScheduler getRuntimeScheduler() {
        throw new UnsupportedOperationException("getRuntimeScheduler");
    }

    @Override
    public CallInvokerHolder getJSCallInvokerHolder() {
        throw new UnsupportedOperationException("getJSCallInvokerHolder");
    }

    @Override
    public NativeMethodCallInvokerHolder getNativeMethodCallInvokerHolder() {
        throw new UnsupportedOperationException("getNativeMethodCallInvokerHolder");
    }

    @Override
    public void setTurboModuleRegistry(TurboModuleRegistry turboModuleRegistry) {
        throw new UnsupportedOperationException("setTurboModuleRegistry");
    }

    @Override
    public void setFabricUIManager(UIManager fabricUIManager) {
        throw new UnsupportedOperationException("setFabricUIManager");
    }
}
