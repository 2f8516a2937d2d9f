/*
 * Bridges JavaScript playback commands to a bound MediaPlayerService and sends player and volume
 * events back to JavaScript. initialize binds the service and registers a volume-change receiver.
 * When onServiceConnected delivers the service, the service is initialized with this module as its
 * event emitter. Each command method does nothing while no service is bound; otherwise it queues
 * its work through runCodeBlockOnPlayerThread. Host pause and resume unregister and re-register
 * the volume receiver, and invalidate unbinds the service.
 */
package com.torlelor.android.plus.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

public class RNMediaPlayerPlaybackModule extends ReactContextBaseJavaModule implements ServiceConnection, EventEmitter, LifecycleEventListener {
    private static final String REACT_CLASS = "RNMediaPlayerPlayback";

    public static final String NATIVE_EVENT = "nativeEvent";
    public static final String PROP_VOLUME = "volume";

    private static final String VOLUME_CHANGED_ACTION_STRING = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_VALUE_STRING = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    private static final String PARAM_AD_TAG_URL = "adTagURL";
    private static final String PARAM_CONTENT_URL = "contentURL";
    private static final String PARAM_DAI_INFO = "daiInfo";
    private static final String KEY_DAI_VOD = "daiVod";
    private static final String KEY_DAI_LIVE = "daiLive";

    /**
     * Divides the raw stream volume to get a fraction, so raw values 0 to 15 map to 0.0 to 1.0; a
     * raw 9 gives 0.6.
     */
    private static final double EXTRA_VOLUME_STREAM_MAX_VALUE = 15.0;

    private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
    private MediaPlayerService mMediaPlayerService;

    /**
     * Guards register and unregister so repeated lifecycle calls do nothing, since unregistering a
     * receiver that is not registered throws.
     */
    private boolean mIsVolumeChangeReceiverRegistered;
    private  IntentFilter mVolumeChangeIntentFilter = new IntentFilter(VOLUME_CHANGED_ACTION_STRING);

    private Intent mBindIntent;
    private ReactApplicationContext mContext;

    public RNMediaPlayerPlaybackModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

        // Registered here so onHostResume, onHostPause and onHostDestroy reach this module.
        mContext.addLifecycleEventListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();

        // emitEvent drops events while this emitter is still null, which is the case until
        // initialize runs.
        mEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        mBindIntent = new Intent(mContext, MediaPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed, but the service reference only arrives
        // later in onServiceConnected, so commands sent before then are ignored.
        mContext.bindService(mBindIntent, this, Context.BIND_AUTO_CREATE);
        registerVolumeChangeReceiver();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    private final BroadcastReceiver mVolumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which the check below skips, so only broadcasts that
            // carry a volume value produce an event.
            int currentVolume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE_STRING, -1);
            if (currentVolume >= 0) {
                WritableMap eventData = Arguments.createMap();
                // For example, raw 7 gives 7 / 15 = 0.4667, which round10 turns into 0.5.
                eventData.putDouble(PROP_VOLUME, round10(currentVolume / EXTRA_VOLUME_STREAM_MAX_VALUE));
                emitEvent(Events.EVENT_ON_VOLUME_CHANGE, eventData);
            }
        }
    };

    private double round10(double val) {
        // Rounds half up to one decimal for non-negative input: 0.4667 * 10 + 0.5 = 5.167, the int
        // cast gives 5, and 5 / 10.0 = 0.5.
        return (int)(val * 10.0 + 0.5) / 10.0;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the binder is the ServiceBinder returned by MediaPlayerService in this
        // process.
        MediaPlayerService.ServiceBinder binder = (MediaPlayerService.ServiceBinder) service;
        mMediaPlayerService = binder.getService();

        if (mMediaPlayerService != null) {
            // Passing this module lets the service report player events through emitEvent.
            mMediaPlayerService.initPlayer(mContext, this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Once this is cleared, every command method is a no-op until the service connects again.
        mMediaPlayerService = null;
    }

    @Override
    public void emitEvent(@Nonnull Events event, WritableMap eventData) {
        if (mEventEmitter != null) {
            WritableMap nativeEvent = Arguments.createMap();
            // Listeners always receive an object holding a nativeEvent map, which is empty when
            // eventData is null.
            nativeEvent.putMap(NATIVE_EVENT, (eventData != null) ? eventData : Arguments.createMap());
            mEventEmitter.emit(event.toString(), nativeEvent);
        }
    }

    @Override
    public void onHostResume() {
        registerVolumeChangeReceiver();
    }

    @Override
    public void onHostPause() {
        unregisterVolumeChangeReceiver();
    }

    @Override
    public void onHostDestroy() {
        if (mMediaPlayerService != null) {
            // Stopping is queued on the player thread, like the other commands.
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.stop());
        }

        unregisterVolumeChangeReceiver();
    }

    @Override
    public void invalidate() {
        // Pairs with the bindService call in initialize.
        mContext.unbindService(this);
        super.invalidate();
    }

    private void registerVolumeChangeReceiver() {
        if (!mIsVolumeChangeReceiverRegistered) {
            // Set before registering so that a re-entrant call cannot register twice.
            mIsVolumeChangeReceiverRegistered = true;

            // Android 13 (API Level 33) or later requires an explicit export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Not exported, so other apps cannot deliver broadcasts to this receiver.
                mContext.registerReceiver(mVolumeChangeReceiver, mVolumeChangeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mVolumeChangeReceiver, mVolumeChangeIntentFilter);
            }
        }
    }

    private void unregisterVolumeChangeReceiver() {
        if (mIsVolumeChangeReceiverRegistered) {
            mContext.unregisterReceiver(mVolumeChangeReceiver);
            mIsVolumeChangeReceiverRegistered = false;
        }
    }

    @ReactMethod
    public void play(final ReadableMap source) {
        if (mMediaPlayerService == null) {
            return;
        }
        // Options are applied on the player thread in this order: ad tag, DAI info, then content
        // URL, so play sees the settings from the same call.
        mMediaPlayerService.runCodeBlockOnPlayerThread(() -> {
            // A missing adTagURL clears any tag left from an earlier play call.
            if (source.hasKey(PARAM_AD_TAG_URL)) {
                mMediaPlayerService.setAdTagUrl(source.getString(PARAM_AD_TAG_URL));
            } else {
                mMediaPlayerService.setAdTagUrl(null);
            }

            // Unlike the ad tag, missing DAI keys leave earlier DAI settings in place.
            if (source.hasKey(PARAM_DAI_INFO)) {
                ReadableMap daiInfo = source.getMap(PARAM_DAI_INFO);
                if (daiInfo != null) {
                    if (daiInfo.hasKey(KEY_DAI_VOD)) {
                        mMediaPlayerService.setDaiVod(daiInfo.getMap(KEY_DAI_VOD));
                    }
                    if (daiInfo.hasKey(KEY_DAI_LIVE)) {
                        mMediaPlayerService.setDaiLive(daiInfo.getMap(KEY_DAI_LIVE));
                    }
                }
            }

            // Without contentURL the settings above are stored, but nothing starts playing.
            if (source.hasKey(PARAM_CONTENT_URL)) {
                mMediaPlayerService.setMediaUrl(source.getString(PARAM_CONTENT_URL));
                mMediaPlayerService.play();
            }
        });
    }


    @ReactMethod
    public void stop() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.stop());
        }
    }

    @ReactMethod
    public void pause() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.pause());
        }
    }

    @ReactMethod
    public void resume() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.resume());
        }
    }

    @ReactMethod
    public void seekTo(final int ms) {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.seekTo(ms));
        }
    }

    @ReactMethod
    public void setClosedCaptionEnabled(final boolean enabled) {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> mMediaPlayerService.setClosedCaptionEnabled(enabled));
        }
    }

    @ReactMethod
    public void setVideoTrackEnabled(final boolean enabled) {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.runCodeBlockOnPlayerThread(() -> {
                // The reference is checked again when the block runs, because
                // onServiceDisconnected may clear it after the block is queued.
                if (mMediaPlayerService != null) {
                    mMediaPlayerService.setVideoTrackEnabled(enabled);
                }
            });
        }
    }

    @ReactMethod
    public void getStatus(final Callback callback) {
        if (mMediaPlayerService != null) {
            // The callback is invoked from the player thread with the service's current event
            // data.
            mMediaPlayerService.runCodeBlockOnPlayerThread(() ->
                    callback.invoke(mMediaPlayerService.getMediaEventData()));
        } else {
            // With no service bound, the callback still fires once, with an empty map.
            callback.invoke(Arguments.createMap());
        }
    }
}
