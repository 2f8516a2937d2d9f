/*
 * React Native module that runs JavaScript-requested timeouts on the Android main thread and, when
 * one fires, emits the timer id to JavaScript as a device event. setTimeout keeps one Runnable per
 * id in a concurrent map and posts it with the given delay. clearTimeout looks up that same
 * Runnable, removes its pending posts and forgets the id.
 */
package com.torlelor.android.plus.backgroundtimer;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.ConcurrentHashMap;

public class RNBackgroundTimerModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RNBackgroundTimer";
    private static final String EVENT_NAME = REACT_CLASS + ".timeout";

    private Handler mHandler;
    private final ConcurrentHashMap<Integer, Runnable> mCallbacks;

    public RNBackgroundTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Bound to the main looper, so every timer runs on the UI thread whichever thread calls
        // setTimeout.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mCallbacks = new ConcurrentHashMap<Integer, Runnable>();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void setTimeout(final int id, int delay) {
        // Reusing the stored Runnable lets clearTimeout remove exactly the instance that was
        // posted, since removeCallbacks matches by identity.
        Runnable duty = mCallbacks.get(id);
        if (duty == null) {
            duty = new Runnable() {
                @Override
                public void run() {
                    ReactApplicationContext context = getReactApplicationContext();
                    // With no active catalyst instance the event is dropped instead of emitted.
                    if (context.hasActiveCatalystInstance()) {
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(EVENT_NAME, id);
                    }
                }
            };
            mCallbacks.putIfAbsent(id, duty);
        }
        // Calling again with an id that has not been cleared posts the same Runnable once more, so
        // it fires twice.
        mHandler.postDelayed(duty, delay);
    }

    @ReactMethod
    public void clearTimeout(int id) {
        Runnable duty = mCallbacks.get(id);
        if(duty != null) {
            mHandler.removeCallbacks(duty);
            mCallbacks.remove(id);
        }
    }
}
