// Stands in for React Native's native engine under Robolectric: a surface that runs a JavaScript
// component. Its root view stays empty (the JavaScript bundle is not here); starting it starts the
// host, which then asks JavaScript (JsEventLog) to run the component, as AppRegistry.runApplication.
package com.facebook.react.standin;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.runtime.internal.bolts.Task;
import com.facebook.react.uimanager.ReactRootViewTagGenerator;

public class EngineReactSurface implements ReactSurface {
    private final EngineReactHost mHost;
    private final Context mContext;
    private final String mModuleName;
    private final Bundle mInitialProps;
    private final ReactRootView mView;
    private final int mSurfaceId = ReactRootViewTagGenerator.getNextRootViewTag();
    private boolean mRunning;

    EngineReactSurface(EngineReactHost host, Context context, String moduleName, Bundle initialProps) {
        mHost = host;
        mContext = context;
        mModuleName = moduleName;
        mInitialProps = initialProps;
        mView = new ReactRootView(context);
        mView.setRootViewTag(mSurfaceId);
        mView.setId(mSurfaceId);
    }

    @Override
    public int getSurfaceID() {
        return mSurfaceId;
    }

    @Override
    public String getModuleName() {
        return mModuleName;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public ViewGroup getView() {
        return mView;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public TaskInterface<Void> prerender() {
        return mHost.start();
    }

    @Override
    public TaskInterface<Void> start() {
        mRunning = true;
        if (mHost.getCurrentReactContext() != null) runApplication();
        return mHost.start();
    }

    void runApplication() {
        ReactContext context = mHost.getCurrentReactContext();
        WritableMap appParams = Arguments.createMap();
        appParams.putDouble("rootTag", mSurfaceId);
        appParams.putMap("initialProps", mInitialProps == null ? null : Arguments.fromBundle(mInitialProps));
        appParams.putBoolean("fabric", true);
        // This asks the AppRegistry JavaScript module directly, with fabric set to true. React
        // Native's surface starts through its Fabric UI manager instead, and this stub adds no
        // views to the root view.
        context.getJSModule(AppRegistry.class).runApplication(mModuleName, appParams);
    }

    @Override
    public TaskInterface<Void> stop() {
        ReactContext context = mHost.getCurrentReactContext();
        if (mRunning && context != null) {
            context.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(mSurfaceId);
        }
        mRunning = false;
        return Task.forResult(null);
    }

    @Override
    public void clear() {
        mView.removeAllViews();
    }

    @Override
    public void detach() {
        mHost.removeSurface(this);
    }
}
