/*
 * Creates the native surface view used by JavaScript and hands it to MediaPlayerService. Each new
 * view instance binds the service; onServiceConnected passes the surface on through setSurface,
 * then unbinds and drops this manager's references to the context and surface. Host lifecycle
 * events turn keep-screen-on on or off for the surface, but only while this reference is still
 * held.
 */
package com.torlelor.android.plus.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNMediaPlayerSurfaceViewManager extends SimpleViewManager<MediaPlayerSurface> implements LifecycleEventListener, ServiceConnection {
    public static final String REACT_CLASS = "RNMediaPlayerSurface";

    /**
     * Holds only the most recently created view, and only until the service receives it; a second
     * view created before the first connection completes replaces it.
     */
    private MediaPlayerSurface mSurface;
    private Context mContext;
    private Intent mBindIntent;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MediaPlayerSurface createViewInstance(ThemedReactContext context) {
        mContext = context;
        context.addLifecycleEventListener(this);
        mSurface = new MediaPlayerSurface(context);

        mBindIntent = new Intent(mContext, MediaPlayerService.class);
        // The surface is delivered in onServiceConnected, not here, because the service reference
        // only becomes available there.
        mContext.bindService(mBindIntent, this, Context.BIND_AUTO_CREATE);

        return mSurface;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MediaPlayerService.ServiceBinder binder = (MediaPlayerService.ServiceBinder) iBinder;
        MediaPlayerService mediaPlayerService = binder.getService();

        mediaPlayerService.setSurface(mSurface);
        // Unbinding right after setSurface makes the binding one-shot for each view, and clearing
        // the fields stops any further keep-screen-on changes from this manager.
        mContext.unbindService(this);
        mContext = null;
        mSurface = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mContext = null;
        mSurface = null;
    }

    @Override
    public void onHostResume() {
        setKeepScreenOn(true);
    }

    @Override
    public void onHostPause() {
        setKeepScreenOn(false);
    }

    @Override
    public void onHostDestroy() {
        setKeepScreenOn(false);
    }

    private void setKeepScreenOn(boolean shouldKeepOn) {
        // This is null once the surface has been handed to the service, so the call is skipped.
        if (mSurface != null) {
            mSurface.setKeepScreenOn(shouldKeepOn);
        }
    }
}
