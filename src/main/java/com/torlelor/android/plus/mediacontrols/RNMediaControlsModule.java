/*
 * Shows an ongoing media notification with a single play or pause button and forwards button
 * presses to JavaScript as device events. initialize must run first: it builds both sets of
 * actions once, stores the launch intent and the event emitter, and registers a broadcast receiver
 * for the button intents. setNowPlaying stores the title, duration text, content type and an
 * optional image, and postNotification hands the built notification to MediaPlayerService as a
 * foreground notification. A button press comes back as a broadcast, which flips mIsPlaying,
 * reposts with the opposite button and emits the event name to JS. The JS-called methods, the
 * receiver and the image download callback all share these fields, and each post reads whatever
 * they hold at that moment.
 */
package com.torlelor.android.plus.mediacontrols;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.torlelor.android.plus.R;
import com.torlelor.android.plus.mediaplayer.MediaPlayerService;
import com.torlelor.android.plus.utils.EnvUtils;
import com.torlelor.android.plus.utils.StringUtil;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.jetbrains.annotations.NotNull;

public class RNMediaControlsModule
    extends ReactContextBaseJavaModule
    implements LifecycleEventListener {

    /**
     * Channel ID and visible channel name used when the channel is created on Android O and later.
     * Creating a channel with the same ID on every post does not add a second channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "bbChannel";
    public static final String NOTIFICATION_CHANNEL_NAME = "Media Controls";

    /**
     * Request codes for the two broadcast PendingIntents. They must differ because both intents
     * have the same action, and intent matching ignores extras. With equal codes,
     * FLAG_UPDATE_CURRENT would merge play and pause into one PendingIntent carrying the last
     * extra written.
     */
    private static final int PLAY_KEY_CODE = 0;
    private static final int PAUSE_KEY_CODE = 1;
    /**
     * Key of the intent extra that carries the event name from a notification button to
     * mActionReceiver.
     */
    private static final String EXTRA_EVENT = "extra_event";
    private static final String REACT_CLASS = "RNMediaControls";
    private static final String NATIVE_EVENT = "nativeEvent";

    private static final String PROP_TITLE = "title";
    private static final String PROP_CONTENT_TYPE = "contentType";
    private static final String PROP_DURATION_SEC = "durationSEC";

    /**
     * Text shown by postNotification. mDuration is the formatted duration from setNowPlaying and
     * appears as the content text.
     */
    private String mTitle;
    private String mDuration;
    private Intent mOpenAppIntent;

    private static final String PLAY = "Play";
    private static final String PAUSE = "Pause";
    private static final String AUDIO = "Audio";

    private String mPackageName;
    private String mContentType;
    /**
     * mIsPlaying picks the button: true shows pause, false shows play. mIsNotificationPosted is
     * set by postNotification and cleared by resetNowPlaying.
     */
    private boolean mIsPlaying;
    private boolean mIsNotificationPosted;
    /**
     * Copied artwork used as the large icon. It is null until a download delivers a usable bitmap.
     */
    private Bitmap mMediaImage;

    /**
     * The platform actions are used on Android O and later and the compat actions below it. All
     * four are built once in initialize and reused on every post.
     */
    private Notification.Action mNewPlayAction;
    private Notification.Action mNewPauseAction;
    private NotificationCompat.Action mPlayAction;
    private NotificationCompat.Action mPauseAction;
    private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;

    /**
     * Handles button broadcasts. The play event sets mIsPlaying to true and any other event sets
     * it to false, so the repost shows the opposite button. The same event string is then sent to
     * JS with an empty nativeEvent map.
     */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getExtras().getString(EXTRA_EVENT);
            mIsPlaying = TextUtils.equals(event,
                Events.EVENT_ON_MEDIA_CONTROL_PLAY.toString());
            // Reposting before emitting means the notification already shows the new button when
            // JS gets the event.
            postNotification();
            emitEvent(event, null);
        }
    };


    public RNMediaControlsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    /**
     * Fills every field that postNotification and emitEvent read: the launch intent, the emitter
     * and the four actions.
     */
    @Override
    public void initialize() {
        super.initialize();

        final ReactApplicationContext reactContext = getReactApplicationContext();
        PackageManager packageManager = reactContext.getPackageManager();
        mPackageName = reactContext.getPackageName();
        // Launch intent of this app, used as the target when the notification is tapped.
        mOpenAppIntent = packageManager.getLaunchIntentForPackage(mPackageName);
        mEventEmitter =
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        int playIcon = R.drawable.ic_play;
        int pauseIcon = R.drawable.ic_pause;
        mPlayAction =
            createAction(reactContext,
                playIcon,
                PLAY,
                Events.EVENT_ON_MEDIA_CONTROL_PLAY,
                PLAY_KEY_CODE);
        mPauseAction =
            createAction(reactContext,
                pauseIcon,
                PAUSE,
                Events.EVENT_ON_MEDIA_CONTROL_PAUSE,
                PAUSE_KEY_CODE);

        mNewPlayAction =
            createNewAction(reactContext,
                playIcon,
                PLAY,
                Events.EVENT_ON_MEDIA_CONTROL_PLAY,
                PLAY_KEY_CODE);
        mNewPauseAction =
            createNewAction(reactContext,
                pauseIcon,
                PAUSE,
                Events.EVENT_ON_MEDIA_CONTROL_PAUSE,
                PAUSE_KEY_CODE);

        // Listens only for the action string that the action PendingIntents broadcast. From API 33
        // the receiver is registered as not exported, so other apps cannot deliver to it.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.torlelor.android.horseshoe.mediaButtonPress");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(mActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(mActionReceiver, filter);
        }
        // Lifecycle registration is what lets onHostDestroy remove the notification and unregister
        // the receiver.
        reactContext.addLifecycleEventListener(this);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Required method for RN Android life cycle
     */
    @Override
    public void onHostResume() {
        // empty method needed for API
    }

    /**
     * Required method for RN Android life cycle
     */
    @Override
    public void onHostPause() {
        // empty method needed for API
    }

    /**
     * Required method for RN Android life cycle
     */
    @Override
    public void onHostDestroy() {
        // Removes the foreground notification, then unregisters the receiver registered in
        // initialize.
        MediaPlayerService.executeResetForeground(getReactApplicationContext());
        getReactApplicationContext().unregisterReceiver(mActionReceiver);
    }

    /**
     * Exposed method to remove the foreground service if any
     */
    public static void removeMediaControlsNotification(Context context) {
        try {
            MediaPlayerService.executeResetForeground(context);
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Emit an event to JS
     */
    public void emitEvent(@NonNull String event,
                          @Nullable WritableMap eventInfo) {
        // Every event carries a nativeEvent key. When eventInfo is null an empty map is sent, so
        // JS always receives an object there.
        WritableMap map = Arguments.createMap();
        map.putMap(NATIVE_EVENT, (eventInfo == null) ? Arguments.createMap() : eventInfo);
        mEventEmitter.emit(event, map);
    }

    //region Methods Exposed To JS
    @ReactMethod
    public void setNowPlaying(ReadableMap mediaInfo) {
        // Starts a new item: content type defaults to Audio, the state is marked playing and the
        // previous image is cleared.
        mTitle = EnvUtils.getString(mediaInfo, PROP_TITLE, null);
        mContentType = EnvUtils.getString(mediaInfo, PROP_CONTENT_TYPE, AUDIO);
        // durationSEC is read as an int and formatted by StringUtil.getTimeFromSec. When the key
        // is missing, the null default is passed through.
        mDuration = StringUtil.getTimeFromSec(EnvUtils.getInt(mediaInfo, PROP_DURATION_SEC, null));
        mIsPlaying = true;
        mMediaImage = null;
        String imageUri = EnvUtils.getString(mediaInfo, "imageURL", null);
        if (imageUri != null) {
            try {
                Uri mediaImageUri = Uri.parse(imageUri);
                downloadRequest(getReactApplicationContext(),
                    mediaImageUri,
                    new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(@Nullable Bitmap bitmap) {
                            Bitmap bitmapCopy = null;
                            if (bitmap != null) {
                                try {
                                    // Bitmaps over 900000 bytes are dropped: the callback returns
                                    // without reposting, and mMediaImage stays null from the reset
                                    // above. For example, a 600x400 ARGB_8888 bitmap is 600*400*4
                                    // = 960000 bytes and is skipped.
                                    if (bitmap.getAllocationByteCount() > 900000) {
                                        //skip copy for higher size
                                        return;
                                    }
                                    // Only an immutable copy with the same config is kept, because
                                    // the pipeline may release the delivered bitmap after the
                                    // callback returns. If the copy fails, bitmapCopy stays null
                                    // and the post has no artwork.
                                    bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
                                } catch (Exception ignored) {

                                }
                            }
                            mMediaImage = bitmapCopy;
                            postNotification();
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            // A failed fetch reposts the notification without artwork.
                            mMediaImage = null;
                            postNotification();
                        }
                    });
            } catch (Exception ignored) {
                // A parse or request-setup exception leaves the image cleared, and the post below
                // still goes out.
                mMediaImage = null;
            }
        }
        // Posts without waiting for the download. The download callback posts again when it
        // finishes.
        postNotification();
    }

    @ReactMethod
    public void resume() {
        // no-op
    }

    @ReactMethod
    public void resetNowPlaying() {
        // Removes the foreground notification and clears the posted flag, so setPaused will not
        // repost until another post happens.
        MediaPlayerService.executeResetForeground(getReactApplicationContext());
        mIsNotificationPosted = false;
    }

    @ReactMethod
    public void updateElapsedTime(double elapsedTime, double playbackRate) {
        // no-op
    }

    @ReactMethod
    public void seek(double currentSec) {
        // no-op
    }

    @ReactMethod
    public void setPaused(boolean isPaused, double currentSec) {
        // Acts only when the requested state differs from the stored one. mIsPlaying equal to
        // isPaused means they disagree: playing (true) with isPaused true flips mIsPlaying to
        // false. currentSec is not used.
        if (mIsPlaying == isPaused) {
            mIsPlaying = !isPaused;
            // Reposts only while a notification is up, so a pause change cannot bring back a
            // notification that was reset.
            if (mIsNotificationPosted) {
                postNotification();
            }
        }
    }

    @ReactMethod
    public void setComplete() {
        // no-op
    }

    @ReactMethod
    public void stop() {
        // no-op
    }
    //endregion


    //region Private Methods
    private void postNotification() {
        // Below API 26 the notification is built with NotificationCompat. From API 26 it uses a
        // low-importance channel, which posts without sound, and the platform builder. Only one
        // action is added, at index 0, which MediaStyle shows in the compact view.
        final ReactApplicationContext reactContext = getReactApplicationContext();
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(reactContext);
            // setWhen(0) with setShowWhen(false) hides the timestamp, and setOngoing keeps the
            // user from swiping it away. The content type goes into content info here and into sub
            // text on the newer branch.
            notificationBuilder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_play_notification)
                .setContentTitle(mTitle)
                .setContentText(mDuration)
                .setContentInfo(mContentType)
                .addAction((mIsPlaying) ? mPauseAction : mPlayAction)
                .setWhen(0)
                .setShowWhen(false)
                .setOngoing(true)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0));
            try {
                notificationBuilder.setLargeIcon(mMediaImage);
                // Tapping the notification opens the launch intent. The explicit FLAG_IMMUTABLE is
                // required for PendingIntents from API 31 on.
                PendingIntent contentIntent = PendingIntent.getActivity(reactContext,
                    0,
                    mOpenAppIntent,
                    PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(contentIntent);
                notification = notificationBuilder.build();
                // The notification is shown only through MediaPlayerService as a foreground
                // notification. Any build or start exception is swallowed.
                MediaPlayerService.executeStartForeground(reactContext, notification);
            } catch (Exception e) {
                // no-op
            }
        } else {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Bloomberg Live TV");
            NotificationManager notificationManager =
                (NotificationManager) reactContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder notificationBuilder =
                new Notification.Builder(reactContext, channel.getId());
            notificationBuilder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_play_notification)
                .setContentTitle(mTitle)
                .setContentText(mDuration)
                .setSubText(mContentType)
                .addAction((mIsPlaying) ? mNewPauseAction : mNewPlayAction)
                .setWhen(0)
                .setShowWhen(false)
                .setOngoing(true)
                .setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(0));

            try {
                notificationBuilder.setLargeIcon(mMediaImage);
                PendingIntent contentIntent = PendingIntent.getActivity(reactContext,
                    0,
                    mOpenAppIntent,
                    PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(contentIntent);
                notification = notificationBuilder.build();
                MediaPlayerService.executeStartForeground(reactContext, notification);
            } catch (Exception e) {
                // no-op
            }
        }
        // Marks a post as done, which lets setPaused start reposting.
        mIsNotificationPosted = true;
    }

    /**
     * Builds a button whose PendingIntent broadcasts the receiver's action with the event name in
     * EXTRA_EVENT. FLAG_UPDATE_CURRENT rewrites the extra if a matching PendingIntent already
     * exists.
     */
    @NotNull
    private NotificationCompat.Action createAction(Context context,
                                                   int icon,
                                                   String title,
                                                   Events intentAction,
                                                   int requestCode) {
        Intent intent = new Intent("com.torlelor.android.horseshoe.mediaButtonPress");
        intent.putExtra(EXTRA_EVENT, intentAction.toString());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            requestCode,
            intent,
            flag);
        return new NotificationCompat.Action(icon, title, pendingIntent);
    }

    /**
     * Uses the same intent, request code and flags as createAction, so for each button both calls
     * resolve to the same PendingIntent, wrapped here as a platform action.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @NotNull
    private Notification.Action createNewAction(Context context,
                                                int icon,
                                                String title,
                                                Events intentAction,
                                                int requestCode) {
        Intent intent = new Intent("com.torlelor.android.horseshoe.mediaButtonPress");
        intent.putExtra(EXTRA_EVENT, intentAction.toString());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            requestCode,
            intent,
            flag);
        return new Notification.Action(icon, title, pendingIntent);
    }

    private void downloadRequest(Context context,
                                 Uri uri,
                                 BaseBitmapDataSubscriber bitmapSubscriber) {

        // The system large-icon height sets a square resize target, so the decoded bitmap is near
        // icon size rather than full size.
        int imageSize = context.getResources()
            .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
            .setRequestPriority(Priority.HIGH)
            .setResizeOptions(ResizeOptions.forSquareSize(imageSize))
            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
            .build();

        // Initializes Fresco on first use if the host has not already done so, since
        // getImagePipeline needs it.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context);
        }

        DataSource<CloseableReference<CloseableImage>> dataSource =
            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);
        // CallerThreadExecutor runs the subscriber callbacks on whichever thread completes the
        // fetch.
        dataSource.subscribe(bitmapSubscriber, CallerThreadExecutor.getInstance());
    }
    //endregion
}
