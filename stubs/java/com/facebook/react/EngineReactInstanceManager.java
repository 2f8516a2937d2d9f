// Stands in for React Native's native engine under Robolectric: the instance manager that a
// ReactNativeHost hands out, answering from the engine's ReactHost (its context, lifecycle and
// instance event listeners) instead of starting a bridge of its own.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DefaultDevSupportManagerFactory;

import java.util.List;

public class EngineReactInstanceManager extends ReactInstanceManager {
    private final ReactHost mReactHost;

    public EngineReactInstanceManager(Context applicationContext, ReactHost reactHost, List<ReactPackage> packages) {
        super(applicationContext, null, null, null, null, null, packages, false, new DefaultDevSupportManagerFactory(),
                false, false, null, LifecycleState.BEFORE_CREATE, null, null, false, null, 1, -1, null, null, null, null,
                null, null, null);
        mReactHost = reactHost;
    }

    @Override
    public void addReactInstanceEventListener(com.facebook.react.ReactInstanceEventListener listener) {
        mReactHost.addReactInstanceEventListener(listener);
    }

    @Override
    public void removeReactInstanceEventListener(com.facebook.react.ReactInstanceEventListener listener) {
        mReactHost.removeReactInstanceEventListener(listener);
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return mReactHost.getCurrentReactContext();
    }

    @Override
    public LifecycleState getLifecycleState() {
        return mReactHost.getLifecycleState();
    }

    @Override
    public boolean hasStartedCreatingInitialContext() {
        return mReactHost.getCurrentReactContext() != null;
    }

    @Override
    public void createReactContextInBackground() {
        mReactHost.start();
    }

    @Override
    public void recreateReactContextInBackground() {
        mReactHost.reload("recreateReactContextInBackground");
    }
}
