/*
 * Runs one video player for a React Native host and drives it down one of three paths: plain
 * content, content preceded by a client-side IMA preroll wrapped in an AdsMediaSource, or an IMA
 * dynamic ad insertion (DAI) stream, VOD or live, whose stitched URL IMA hands back through a
 * VideoStreamPlayer. Bound clients get the instance from ServiceBinder and call initPlayer. They
 * then set the media URL, ad tag or DAI parameters and call play; stop tears down all ad and DAI
 * state. While playing, a 250 ms handler loop emits start and progress events, and one-shot flags
 * keep each lifecycle event to a single emission per playback. Static helpers send intents that
 * onStartCommand turns into foreground start or teardown.
 */
package com.torlelor.android.plus.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.torlelor.android.plus.R;
import com.torlelor.android.plus.utils.USPrivacyHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one instance is registered with ExoPlayer, the ads media source, both IMA loaders, the DAI
 * stream manager and the audio manager, so every callback below reads and writes the same flag
 * fields; there is no per-session object.
 */
public class MediaPlayerService extends Service
  implements
    Player.Listener,
    MediaSourceEventListener,
    AdErrorEvent.AdErrorListener,
    AdEvent.AdEventListener,
    AdsLoader.AdsLoadedListener,
    androidx.media3.exoplayer.source.ads.AdsLoader.EventListener,
    AudioManager.OnAudioFocusChangeListener {

  /**
   * Keys written into the event payload maps built by getMediaShortEventData, getMediaEventData,
   * getPrerollEventData and emitError.
   */
  public static final String PROP_URL = "url";
  public static final String PROP_CODE = "code";
  public static final String PROP_MESSAGE = "message";
  public static final String PROP_VOLUME = "volume";
  public static final String PROP_PLAYER_WIDTH = "playerWidth";
  public static final String PROP_PLAYER_HEIGHT = "playerHeight";
  public static final String PROP_CURRENT_TIME = "currentTime";
  public static final String PROP_DURATION = "duration";
  public static final String PROP_BITRATE = "bitrate";
  public static final String PROP_BUFFERED_DURATION = "bufferedDuration";
  public static final String PROP_PLAYABLE_DURATION = "playableDuration";
  public static final String PROP_BUFFERING = "buffering";
  public static final String PROP_AD_CURRENT_TIME = "adCurrentTime";

  /**
   * Extra key for the Notification parcelable that the static helpers attach and the foreground
   * handlers read back.
   */
  private static final String EXTRA_NOTIFICATION =
    "MediaPlayerService.EXTRA_NOTIFICATION";

  // PLS Playlist File
  private static final String PLS_EXTENSION = ".pls"; // PLS extension for Playlist File
  /**
   * Returned from onBind; ServiceBinder.getService hands bound clients this very service object so
   * they can call its public methods.
   */
  private final IBinder mBinder = new ServiceBinder();

  private EventEmitter mEventEmitter;
  private VideoPlayer mVideoPlayer;

  private String mMediaUrl;
  /**
   * Last buffering state sent out; emitVideoBufferingEvent compares against it so only changes
   * produce events, and play resets it to false.
   */
  private boolean mIsBuffering;
  /**
   * Bitrate from the most recent track Format reported by the media source callbacks; progress
   * payloads truncate it to int.
   */
  private long mBitrate = 0;

  /**
   * Resolution from the most recent Format; values of zero or less make getMediaShortEventData
   * fall back to the player's own width and height.
   */
  private int mVideoResolutionWidth;
  private int mVideoResolutionHeight;

  private AudioManager mAudioManager;

  /**
   * One-shot guards for load-start, load, start and complete events; play, playContent, requestAds
   * and stop reset them so each playback emits each event at most once.
   */
  private boolean mDidEmitVideoStart;
  private boolean mDidEmitVideoLoad;
  private boolean mDidEmitVideoLoadStart;
  private boolean mDidEmitVideoComplete;

  /**
   * Preroll and ad state: the start and complete pair lets STATE_ENDED tell the end of a preroll
   * from the end of content, mIsAdDisplayed suppresses content buffering and load events and
   * routes errors to preroll failure, and mIsPlaybackStopped makes the timer call stop and ad
   * callbacks return early.
   */
  private boolean mDidPrerollStart;
  private boolean mDidPrerollComplete;
  private boolean mIsAdDisplayed;
  private boolean mIsPlaybackStopped;
  /**
   * Duration in seconds of the current ad, taken from IMA on STARTED; used as duration in preroll
   * payloads and as the base for the DAI quartile estimates.
   */
  private double mPrerollDurationSeconds;

  /**
   * True from didSetupDaiVariables until play or stop; selects the DAI ad container in setSurface,
   * makes behind-live-window errors request a fresh DAI stream, and makes ad errors report as
   * video failures.
   */
  private boolean mIsPlayingDai;
  private final ImaSdkFactory mSdkFactory = ImaSdkFactory.getInstance();

  /**
   * Set when a DAI stream is re-requested after falling behind the live window, so the next
   * loadUrl skips the preroll-complete and load-start events; loadUrl clears it again.
   */
  private boolean mDidRestoreDaiLiveAfterError;

  /**
   * Estimated seconds into the current DAI ad. It grows by 0.25 per timer tick while
   * mDaiAdInProgress and snaps to quartile marks; for a 30 s ad it is 15 at MIDPOINT.
   */
  private double mDaiAdCurrentTime = 0;
  private boolean mDaiAdInProgress = false;
  private DaiVod mDaiVod;
  private DaiLive mDaiLive;

  /**
   * Consumed by requestAds (set to null there) so one setAdTagUrl yields one preroll request;
   * mLastAdTagUrl keeps the value for the URL field of preroll payloads.
   */
  private String mAdTagUrl;
  /**
   * Client-side preroll loader, separate from mAdsLoader below, which only serves DAI stream
   * requests.
   */
  private ImaAdsLoader mImaAdsLoader;

  private AdsLoader mAdsLoader;
  private StreamDisplayContainer mAdDisplayContainerForDai;
  private StreamManager mDaiStreamManager;

  /**
   * Callbacks IMA registers through the VideoStreamPlayer; they receive ID3 TXXX text from
   * onMetadata and onContentComplete when destroyAdManagers tears DAI down.
   */
  private List<
    VideoStreamPlayer.VideoStreamPlayerCallback
  > mPlayerDaiCallbacks;

  private String mLastAdTagUrl;

  /**
   * Tick period of the progress loop and, divided by 1000, the step added to the DAI ad time on
   * each tick.
   */
  private static final int PROGRESS_REFRESH_RATE_MS = 250;

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the service, so
   * timer ticks run on that thread.
   */
  private final Handler mHandler = new Handler();

  private SharedPreferences mSharedPrefs;

  /**
   * Views that IMA draws ad UI and countdown into; the VOD one is made in requestAds and the DAI
   * one in didSetupDaiVariables, and setSurface re-parents whichever is current.
   */
  ViewGroup mViewToDrawAdInfoAndCountdownVOD;
  ViewGroup mViewToDrawAdInfoAndCountdownDAI;

  /**
   * Each tick either ends the loop by calling stop (which removes pending ticks) once playback is
   * marked stopped, or checks the start condition, emits progress and schedules itself again.
   */
  private final Runnable mTimerRunnable = new Runnable() {
    @Override
    public void run() {
      if (mIsPlaybackStopped) {
        stop();
      } else {
        emitVideoStartEvent();
        updateProgress();
        mHandler.postDelayed(this, PROGRESS_REFRESH_RATE_MS);
      }
    }
  };

  /**
   * Intent actions that onStartCommand recognises; any other action is ignored.
   */
  private static final String ACTION_START_FOREGROUND =
    "MediaPlayerService.START_FOREGROUND";
  private static final String ACTION_RESET_FOREGROUND =
    "MediaPlayerService.RESET_FOREGROUND";
  // Cannot be 0
  private static final int FOREGROUND_ID = 1338;

  /**
   * From API 26 the service is started with startForegroundService, which obliges it to call
   * startForeground promptly; handleActionStartForeground does so with the carried notification.
   */
  public static void executeStartForeground(
    Context context,
    Notification notification
  ) {
    Intent intent = new Intent(context, MediaPlayerService.class);
    intent.putExtra(EXTRA_NOTIFICATION, notification);
    intent.setAction(ACTION_START_FOREGROUND);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Stops the foreground service. On API 26 to 30 the service may be started through
   * startForegroundService, so a low-importance channel and placeholder notification are built to
   * let the handler satisfy startForeground before stopping.
   */
  public static void executeResetForeground(Context context) {
    Intent intent = new Intent(context, MediaPlayerService.class);
    intent.setAction(ACTION_RESET_FOREGROUND);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      NotificationChannel chan = new NotificationChannel(
        "bbChannel",
        "Media Controls",
        NotificationManager.IMPORTANCE_LOW
      );
      chan.setDescription("Bloomberg Live TV");
      NotificationManager manager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      manager.createNotificationChannel(chan);

      Notification notification = new NotificationCompat.Builder(
        context,
        "bbChannel"
      )
      .setSmallIcon(R.drawable.ic_play_notification)
      .setContentTitle("Bloomberg")
      .setContentText("stopping")
      .build();

      intent.putExtra(EXTRA_NOTIFICATION, notification);

      // From API 31 a plain startService is used, and handleActionResetForeground skips
      // startForeground on those versions, so the notification goes unused.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.startService(intent);
      } else {
        context.startForegroundService(intent);
      }
    } else {
      context.startService(intent);
    }
  }

  /**
   * Capacity of one fits the usual single callback IMA registers; the list grows if more are
   * added.
   */
  public MediaPlayerService() {
    mPlayerDaiCallbacks = new ArrayList<>(1);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or action (possible on redelivery) does nothing; START_NOT_STICKY keeps the
    // system from recreating the service after it is killed.
    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      switch (action) {
        case ACTION_START_FOREGROUND:
          handleActionStartForeground(intent);
          break;
        case ACTION_RESET_FOREGROUND:
          handleActionResetForeground(intent);
          break;
      }
    }

    // this service will be terminated by the system if necessary to reclaim resources
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Removes any pending tick so the timer does not run against a destroyed service.
    stopProgressUpdating();
    super.onDestroy();
  }

  // Service code!

  public class ServiceBinder extends Binder {

    public MediaPlayerService getService() {
      // Return this instance of MediaPlayerService so clients can call public methods
      return MediaPlayerService.this;
    }
  }

  /**
   * Must run before play, stop or resume, which use mVideoPlayer and mAudioManager. The player is
   * created only on the first call; emitter, preferences and audio manager are replaced on every
   * call. The context is cast to ReactContext, so any other Context type throws
   * ClassCastException.
   */
  public void initPlayer(Context context, EventEmitter eventEmitter) {
    if (mVideoPlayer == null) {
      mVideoPlayer = new VideoPlayerImpl(context, this);
    }
    mEventEmitter = eventEmitter;
    mSharedPrefs =
      USPrivacyHelper.getSharedPreferencesForIabSignal(
        (ReactContext) context
      );
    mAudioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
  }

  private void startProgressUpdating() {
    // Avoid callbacks from being called multiple times
    stopProgressUpdating();
    mHandler.postDelayed(mTimerRunnable, PROGRESS_REFRESH_RATE_MS);
  }

  private void stopProgressUpdating() {
    mHandler.removeCallbacks(mTimerRunnable);
  }

  /// Emit Video Start Event when it is being played, only when not on Ad.
  private void emitVideoStartEvent() {
    // Start is emitted only after load, outside ads, while unpaused and past position 0; clearing
    // the complete flag lets a later STATE_ENDED emit completion again.
    if (
      !mDidEmitVideoStart &&
      mDidEmitVideoLoad &&
      !mIsAdDisplayed &&
      !mVideoPlayer.isPaused() &&
      mVideoPlayer.getCurrentPositionMs() > 0L
    ) {
      mDidEmitVideoStart = true;
      mDidEmitVideoComplete = false;
      mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_START, getMediaEventData());
    }
  }

  private void emitVideoLoadEvent() {
    // At most once per playback; reset by play paths and stop.
    if (!mDidEmitVideoLoad) {
      mDidEmitVideoLoad = true;
      mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_LOAD, null);
    }
  }

  private void emitVideoBufferingEvent(boolean buffering) {
    // Only real transitions emit: two BUFFERING callbacks in a row produce one event, and READY
    // after that produces one false event.
    if (buffering != mIsBuffering) {
      mIsBuffering = buffering;
      WritableMap event = getMediaEventData();
      event.putBoolean(PROP_BUFFERING, mIsBuffering);
      mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_BUFFERING, event);
    }
  }

  private void emitPrerollCompleteEvent() {
    // Position is converted to seconds for the payload, so 12500 ms is reported as 12.5.
    mEventEmitter.emitEvent(
      Events.EVENT_ON_PREROLL_COMPLETE,
      getPrerollEventData(mVideoPlayer.getCurrentPositionMs() / 1000.0)
    );
  }

  private void updateProgress() {
    // Progress is withheld until the start event has gone out; the DAI ad clock advances 0.25 s
    // per tick regardless.
    if (mDidEmitVideoStart) {
      mEventEmitter.emitEvent(
        Events.EVENT_ON_PROGRESS,
        getMediaShortEventData()
      );
    }

    if (mDaiAdInProgress) {
      mDaiAdCurrentTime += PROGRESS_REFRESH_RATE_MS / 1000.0;
    }
  }

  /*
  --------------------------------------------------------------------------
      Media control
  --------------------------------------------------------------------------
  */

  public void setSurface(@Nullable MediaPlayerSurface surface) {
    // After swapping the render surface, the current ad overlay view is moved into the new
    // surface's container so IMA UI follows the video.
    mVideoPlayer.setSurface(surface);
    if (!mIsPlayingDai) {
      setAdContainerForVod();
    } else {
      setAdContainerForDAI();
    }
  }

  private void setAdContainerForVod() {
    if (
      mVideoPlayer.getAdContainerView() != null &&
      mViewToDrawAdInfoAndCountdownVOD != null
    ) {
      // A view that still has a parent cannot be added elsewhere (addView throws), so it is
      // detached from the old container first.
      removeViewFromParent(mViewToDrawAdInfoAndCountdownVOD);
      mVideoPlayer
        .getAdContainerView()
        .addView(
          mViewToDrawAdInfoAndCountdownVOD,
          MediaPlayerSurface.LAYOUT_PARAMS
        );
    }
  }

  private void setAdContainerForDAI() {
    // Nothing happens when no surface is attached or no DAI overlay exists yet.
    @Nullable
    ViewGroup adContainerDaiWrapperView =
      mVideoPlayer.getSurface() != null
        ? mVideoPlayer.getSurface().getAdContainerDaiWrapperView()
        : null;

    if (
      adContainerDaiWrapperView != null && mViewToDrawAdInfoAndCountdownDAI != null
    ) {
      removeViewFromParent(mViewToDrawAdInfoAndCountdownDAI);
      adContainerDaiWrapperView.addView(
        mViewToDrawAdInfoAndCountdownDAI,
        MediaPlayerSurface.LAYOUT_PARAMS
      );
    }
  }

  public void setMediaUrl(String mediaUrl) {
    // Stored for replays and ads requests as well as pushed to the player.
    mMediaUrl = mediaUrl;
    mVideoPlayer.setMediaUrl(mediaUrl);
  }

  public void setAdTagUrl(String adTagUrl) {
    // Both fields take the tag; mAdTagUrl is consumed by requestAds while mLastAdTagUrl survives
    // for preroll event data.
    mAdTagUrl = adTagUrl;
    mLastAdTagUrl = adTagUrl;
  }

  private void switchToPlayMediaContent() {
    // Called when a preroll finishes or fails. If content already sits inside the AdsMediaSource,
    // playback just continues; otherwise the ad tag is cleared so play skips ads and either plays
    // content or, with live DAI set, moves on to the DAI stream.
    if (willContinuePlayingContentAfterPrerollWithImaAdsAndStopPlayerIfNeeded()) {
      return;
    }

    mAdTagUrl = null;
    setMediaUrl(mMediaUrl);
    play();
  }

  private boolean willContinuePlayingContentAfterPrerollWithImaAdsAndStopPlayerIfNeeded() {
    // Returns true only when content keeps playing inside the same AdsMediaSource; without an IMA
    // loader there is nothing to continue.
    if (mImaAdsLoader == null) {
      return false;
    }

    if (mDaiLive != null) {
      // Stop content playback before the DAI live stream takes over.
      if (mVideoPlayer != null && mVideoPlayer.getExoPlayer() != null) {
        // With live DAI the preroll's player is stopped and false is returned, so the caller's
        // play call reaches playDaiStream because mDaiLive is still set.
        mVideoPlayer.getExoPlayer().stop();
      }
      return false;
    }

    // A synthetic READY makes onPlayerStateChanged emit buffering-false and load for content, and
    // the timer is restarted after the ad.
    onPlayerStateChanged(true, ExoPlayer.STATE_READY);
    startProgressUpdating();
    return true;
  }

  private void playContent() {
    // Plain content start: guards reset, timer started, and load-start emitted before the URL is
    // resolved.
    mDidEmitVideoStart = false;
    mDidEmitVideoLoad = false;
    mDidEmitVideoLoadStart = false;

    startProgressUpdating();
    mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_LOAD_START, null);

    // Check if the stream is pointing to a PLS Playlist File.
    if (mMediaUrl.contains(PLS_EXTENSION)) {
      // Need to retrieve the real stream URL from the PLS file.
      RetrieveLiveRadioUrlTask task = new RetrieveLiveRadioUrlTask(this);
      // PLS files are handed to the task rather than played directly.
      task.execute(mMediaUrl);
    } else {
      playMediaUrl();
    }
  }

  /** Plays the media URL as it is. */
  void playMediaUrl() {
    // Package-private so code outside this class can start playback once a URL is ready; the
    // service itself is passed as the player's listener.
    emitVideoStartEvent();
    mVideoPlayer.play(this);
  }

  public void play() {
    // Precondition: a non-empty media URL; otherwise a failure event with code 0 is emitted and
    // nothing else changes.
    if (TextUtils.isEmpty(mMediaUrl)) {
      // emit error in case of empty url
      emitError(Events.EVENT_ON_VIDEO_FAIL, 0, "Video source url is empty");
      return;
    }

    // Requests music-stream focus so that a later loss reaches onAudioFocusChange.
    mAudioManager.requestAudioFocus(
      this,
      AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN
    );

    mDidEmitVideoLoadStart = false;

    mDidRestoreDaiLiveAfterError = false;
    mIsPlaybackStopped = false;
    mIsPlayingDai = false;
    mIsBuffering = false;

    // Hide the video surface.
    mVideoPlayer.showVideoSurface(false);

    // Routing: a non-empty ad tag without DAI VOD goes to the client-side preroll first; otherwise
    // DAI settings decide between plain content and a DAI stream. With live DAI plus a tag, the
    // preroll plays and switchToPlayMediaContent later hands over to DAI.
    if (mDaiVod == null && !TextUtils.isEmpty(mAdTagUrl)) {
      mDidPrerollComplete = false;
      mEventEmitter.emitEvent(Events.EVENT_ON_PREROLL_LOAD_START, null);
      // Ad requests and DAI setup create views, so they are posted to the main looper.
      new Handler(Looper.getMainLooper()).post(this::requestAds);
    } else {
      if (willNotPlayDaiStream()) {
        playContent();
      } else {
        new Handler(Looper.getMainLooper()).post(this::playDaiStream);
      }
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Only a permanent loss is forwarded; transient losses and gains are ignored.
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS:
        mEventEmitter.emitEvent(Events.EVENT_ON_AUDIO_FOCUS_LOSS, null);
        break;
      default:
        break;
    }
  }

  private void requestAds() {
    // Clears leftover DAI managers and any earlier preroll loader before building a fresh
    // ImaAdsLoader bound to the ExoPlayer.
    mDidEmitVideoStart = false;
    mDidEmitVideoLoad = false;
    mDidEmitVideoLoadStart = false;

    // Clear DAI instances in case this is not the first content Play
    destroyAdManagers();

    releaseImaAdsLoaderAndPlayerView();

    @Nullable
    String adTagUrlWithPreroll =
      (mAdTagUrl == null) ? null : mAdTagUrl + "&vpos=preroll";

    mImaAdsLoader =
      new ImaAdsLoader.Builder(this.getApplicationContext())
        .setAdEventListener(this)
        .setAdErrorListener(this)
        .build();

    // The loader must know the player before the AdsMediaSource is prepared.
    mImaAdsLoader.setPlayer(mVideoPlayer.getExoPlayer());

    // Consumed here so a later play runs content unless setAdTagUrl is called again.
    mAdTagUrl = null;

    // Fresh overlay view for IMA's ad UI, attached to the current player's ad container if one
    // exists.
    mViewToDrawAdInfoAndCountdownVOD = new FrameLayout(getApplicationContext());
    mViewToDrawAdInfoAndCountdownVOD.setLayoutParams(
      MediaPlayerSurface.LAYOUT_PARAMS
    );
    setAdContainerForVod();

    AdViewProvider adViewProvider = new AdViewProvider() {
      @Override
      public ViewGroup getAdViewGroup() {
        return mViewToDrawAdInfoAndCountdownVOD;
      }

      // Registers the ad wrapper views found around the surface as ad overlays.
      @NonNull
      @Override
      public List<AdOverlayInfo> getAdOverlayInfos() {
        // Without a surface there is nothing to register, so an empty list is returned.
        if (mVideoPlayer.getSurface() == null) {
          return new ArrayList<>();
        }
        // Views found by tag are registered as PURPOSE_NOT_VISIBLE so IMA's viewability checks do
        // not count them as blocking the ad.
        View adContainerDaiLinearWrapperView =
          mVideoPlayer
            .getSurface()
            .findViewWithTag("ad_container_dai_linear_wrapper_view");

        View adContainerDaiWrapperView =
          mVideoPlayer
            .getSurface()
            .findViewWithTag("ad_container_dai_wrapper_view");

        // The view three ancestors above the surface, at child index 2, is registered as a
        // close-ad control when the tree matches.
        View countDownWrapper = null;
        try {
          countDownWrapper =
            (
              (ViewGroup) mVideoPlayer
                .getSurface()
                .getParent()
                .getParent()
                .getParent()
            )
              .getChildAt(2);
        } catch (Exception e) {
          // Ignore -- Might get a Cast Exception if the tree changes in the future.
        }

        List<AdOverlayInfo> infos = new ArrayList<>();
        if (adContainerDaiLinearWrapperView != null) {
          infos.add(
            new AdOverlayInfo.Builder(
              adContainerDaiLinearWrapperView,
              AdOverlayInfo.PURPOSE_NOT_VISIBLE
            )
              .build()
          );
        }
        if (adContainerDaiWrapperView != null) {
          infos.add(
            new AdOverlayInfo.Builder(
              adContainerDaiWrapperView,
              AdOverlayInfo.PURPOSE_NOT_VISIBLE
            )
              .build()
          );
        }
        if (countDownWrapper != null) {
          infos.add(
            new AdOverlayInfo.Builder(
              countDownWrapper,
              AdOverlayInfo.PURPOSE_CLOSE_AD
            )
              .build()
          );
        }
        return infos;
      }
    };

    // The ad tag URI is both the request and the ads id that AdsMediaSource uses to key its ad
    // playback state.
    DataSpec adTagDataSpec = new DataSpec(Uri.parse(adTagUrlWithPreroll));
    MediaSource contentMediaSource = mVideoPlayer.createMediaSource(
      mMediaUrl
    );

    // Content and ad media both come from the player's own media source factory.
    MediaSource.Factory mediaSourceFactory = mVideoPlayer.getMediaSourceFactory();

    // Create an AdsMediaSource with the media and ad tag uri.
    AdsMediaSource adsMediaSource = new AdsMediaSource(
      contentMediaSource,
      adTagDataSpec,
      adTagDataSpec.uri,
      mediaSourceFactory,
      mImaAdsLoader,
      adViewProvider
    );
    // Load events are delivered on the player's application looper, feeding bitrate updates and
    // load errors below.
    adsMediaSource.addEventListener(new Handler(mVideoPlayer.getExoPlayer().getApplicationLooper()), this);
    mVideoPlayer.getExoPlayer().setPlayWhenReady(true);
    mVideoPlayer.getExoPlayer().setMediaSource(adsMediaSource);

    // Flags are set before prepare so the first state and error callbacks are already treated as
    // ad playback.
    mIsAdDisplayed = true;
    mDidPrerollStart = true;
    mDidPrerollComplete = false;

    // Prepare the player.
    mVideoPlayer.getExoPlayer().prepare();
  }

  private void releaseImaAdsLoaderAndPlayerView() {
    // Listeners are detached, the player unbound and the loader released before dropping the
    // reference, so a later requestAds starts clean.
    if (mImaAdsLoader != null) {
      if (mImaAdsLoader.getAdsLoader() != null) {
        mImaAdsLoader.getAdsLoader().removeAdsLoadedListener(this);
        mImaAdsLoader.getAdsLoader().removeAdErrorListener(this);
      }
      mImaAdsLoader.setPlayer(null);
      mImaAdsLoader.release();
      mImaAdsLoader = null;
    }

    // The VOD overlay view is detached and dropped even when no loader existed.
    removeViewFromParent(mViewToDrawAdInfoAndCountdownVOD);
    mViewToDrawAdInfoAndCountdownVOD = null;
  }

  private void setupAdLoader() {
    // Needs mAdDisplayContainerForDai, so it must run after didSetupDaiVariables succeeds; this
    // service receives both errors and the loaded stream manager.
    mAdsLoader =
      mSdkFactory.createAdsLoader(
        getApplicationContext(),
        mSdkFactory.createImaSdkSettings(),
        mAdDisplayContainerForDai
      );
    mAdsLoader.addAdErrorListener(this);
    mAdsLoader.addAdsLoadedListener(this);
  }

  private void destroyAdManagers() {
    // The field is copied to a local because it is nulled below before the posted destroy runs on
    // the main looper.
    StreamManager localStreamManager = mDaiStreamManager;
    new Handler(Looper.getMainLooper()).post(() -> {
        if (localStreamManager != null) {
          localStreamManager.destroy();
        }
      });
    // Listeners are removed so events from a discarded loader or stream manager no longer reach
    // this service.
    if (mAdsLoader != null) {
      mAdsLoader.removeAdErrorListener(this);
      mAdsLoader.removeAdsLoadedListener(this);
    }
    mAdsLoader = null;

    // Registered IMA callbacks are told content is complete before the list is cleared.
    for (VideoStreamPlayer.VideoStreamPlayerCallback callback : mPlayerDaiCallbacks) {
      callback.onContentComplete();
    }
    mPlayerDaiCallbacks.clear();

    if (mDaiStreamManager != null) {
      mDaiStreamManager.removeAdErrorListener(this);
      mDaiStreamManager.removeAdEventListener(this);
    }

    mDaiStreamManager = null;
  }

  public void stop() {
    // Full reset: ad loaders, timer, player, audio focus, DAI managers and DAI configuration are
    // all cleared, so setDaiVod or setDaiLive must be called again before the next DAI play.
    releaseImaAdsLoaderAndPlayerView();

    mIsPlaybackStopped = true;
    mIsAdDisplayed = false;
    mIsPlayingDai = false;

    stopProgressUpdating();
    mVideoPlayer.stop();
    mAudioManager.abandonAudioFocus(this);

    destroyAdManagers();

    eraseDaiInfo();

    mDidEmitVideoStart = false;
    mDidEmitVideoLoad = false;
    mDidEmitVideoLoadStart = false;
    mDidEmitVideoComplete = false;

    mDidPrerollStart = false;
    mDidPrerollComplete = false;
  }

  public void pause() {
    // Stopping the ticks also halts progress events and the DAI ad clock while paused.
    stopProgressUpdating();
    mVideoPlayer.pause();
  }

  public void resume() {
    // Mirror of pause: ticks restart and audio focus is requested again before the player resumes.
    startProgressUpdating();

    mAudioManager.requestAudioFocus(
      this,
      AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN
    );

    mVideoPlayer.resume();
  }

  public void seekTo(int timeMs) {
    // In DAI VOD the stream includes ad time, so a content time is mapped to stream time; with a
    // 30 s ad before it, content 60000 ms becomes roughly stream 90000 ms.
    int newTime = timeMs;
    if (mDaiStreamManager != null && mDaiVod != null) {
      newTime =
        (int) mDaiStreamManager.getStreamTimeMsForContentTimeMs(timeMs);
    }
    mVideoPlayer.seekTo(newTime);
  }

  public void setClosedCaptionEnabled(boolean enabled) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setClosedCaptionEnabled(enabled);
    }
  }

  public void setVideoTrackEnabled(boolean enabled) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setVideoTrackEnabled(enabled);
    }
  }

  private void setBitrateAndResolution(@Nullable Format format) {
    // Null formats leave the previous values; Media3 marks unknown fields with Format.NO_VALUE
    // (-1), which the payload builder replaces with player size for width and height.
    if (format != null) {
      mBitrate = format.bitrate;
      mVideoResolutionWidth = format.width;
      mVideoResolutionHeight = format.height;
    }
  }

  private float getVolume() {
    // Music-stream volume as a fraction of its maximum, e.g. 5 of 15 gives about 0.333; a zero
    // maximum yields 0 instead of dividing by zero.
    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    float currentVolume = audio.getStreamVolume(
      AudioManager.STREAM_MUSIC
    );
    float maxVolume = audio.getStreamMaxVolume(
      AudioManager.STREAM_MUSIC
    );

    if (maxVolume > 0) return currentVolume / maxVolume;
    else return 0;
  }

  /*
  --------------------------------------------------------------------------
      Event handling
  --------------------------------------------------------------------------
  */

  public WritableMap getMediaShortEventData() {
    // Builds the progress payload used by progress events and as the base for every richer
    // payload.
    EventData data = new EventData(mVideoPlayer);

    WritableMap event = Arguments.createMap();
    // fall back to the player size when the format reports no resolution
    int width = mVideoResolutionWidth;
    int height = mVideoResolutionHeight;
    if (width <= 0) width = mVideoPlayer.getWidth();
    if (height <= 0) height = mVideoPlayer.getHeight();
    event.putInt(PROP_PLAYER_WIDTH, width);
    event.putInt(PROP_PLAYER_HEIGHT, height);
    // In DAI VOD, times are mapped from stream time back to content time, so 90 s of stream with
    // 30 s of ads before it reports about 60 s.
    if (mDaiStreamManager != null && mDaiVod != null) {
      event.putDouble(
        PROP_CURRENT_TIME,
        mDaiStreamManager.getContentTimeMsForStreamTimeMs(
          (long) (data.getCurrentTime() * 1_000)
        ) / 1_000.0
      );
      event.putDouble(
        PROP_DURATION,
        mDaiStreamManager.getContentTimeMsForStreamTimeMs(
          (long) (data.getDuration() * 1_000)
        ) / 1_000.0
      );
      event.putDouble(
        PROP_PLAYABLE_DURATION,
        mDaiStreamManager.getContentTimeMsForStreamTimeMs(
          (long) (data.getDuration() * 1_000)
        ) / 1_000.0
      );
    } else {
      event.putDouble(PROP_CURRENT_TIME, data.getCurrentTime());
      event.putDouble(PROP_DURATION, data.getDuration());
      event.putDouble(PROP_PLAYABLE_DURATION, data.getDuration());
    }
    event.putDouble(PROP_BUFFERED_DURATION, data.getBufferedDuration());
    // Narrowed to int, so bitrates above Integer.MAX_VALUE would wrap.
    event.putInt(PROP_BITRATE, (int) mBitrate);
    // While a preroll is shown, this reports the player position in seconds; for DAI, the
    // tick-estimated ad time; otherwise 0.
    if (mIsAdDisplayed) {
      event.putDouble(PROP_AD_CURRENT_TIME, mVideoPlayer.getCurrentPositionMs() / 1000.0);
    } else if (mDaiStreamManager != null) {
      event.putDouble(PROP_AD_CURRENT_TIME, mDaiAdCurrentTime);
    } else {
      event.putDouble(PROP_AD_CURRENT_TIME, 0.0);
    }

    return event;
  }

  public WritableMap getMediaEventData() {
    // Adds the volume fraction to the short payload.
    WritableMap event = getMediaShortEventData();
    event.putDouble(PROP_VOLUME, getVolume());

    return event;
  }

  private WritableMap getPrerollEventData(double currentPositionSeconds) {
    // Preroll payloads replace the content times with the given position and the ad duration, and
    // carry the last ad tag URL.
    WritableMap event = getMediaEventData();
    event.putDouble(PROP_CURRENT_TIME, currentPositionSeconds);
    event.putDouble(PROP_DURATION, mPrerollDurationSeconds);
    event.putDouble(PROP_PLAYABLE_DURATION, mPrerollDurationSeconds);
    event.putString(PROP_URL, mLastAdTagUrl);

    return event;
  }

  private WritableMap getPrerollClickEventData(AdEvent event) {
    // Reads the private clickThroughUrl field of the runtime Ad class by reflection; when that
    // field is missing or inaccessible the URL is sent as an empty string.
    WritableMap clickEventData = getMediaEventData();

    String clickThroughUrlAttributeName = "clickThroughUrl";
    try {
      Field field = event
        .getAd()
        .getClass()
        .getDeclaredField(clickThroughUrlAttributeName);
      field.setAccessible(true);
      String clickThroughUrl = (String) field.get(event.getAd());
      clickEventData.putString(PROP_URL, clickThroughUrl);
    } catch (
      NoSuchFieldException
      | IllegalAccessException
      | IllegalArgumentException e
    ) {
      clickEventData.putString(PROP_URL, "");
    }

    return clickEventData;
  }

  private void emitError(Events event, int code, String message) {
    // Failure payload: a numeric code (0 for player and load errors, the IMA error number for ad
    // errors) plus the message.
    WritableMap error = Arguments.createMap();
    error.putInt(PROP_CODE, code);
    error.putString(PROP_MESSAGE, message);
    mEventEmitter.emitEvent(event, error);
  }

  /*
  --------------------------------------------------------------------------
      Player.Listener
  --------------------------------------------------------------------------
  */

  // region: Player.Listener

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Also called directly by switchToPlayMediaContent with a synthetic READY to resume content
    // after a preroll.
    switch (playbackState) {
      case ExoPlayer.STATE_BUFFERING:
        // ad specific events are in the AdEvent class
        if (!mIsAdDisplayed) {
          emitVideoBufferingEvent(true);
        }
        break;
      case ExoPlayer.STATE_READY:
        // Track information is refreshed on every READY, including during ads.
        mVideoPlayer.updateTrackInfo();

        // ad specific events are in the AdEvent class
        if (!mIsAdDisplayed) {
          emitVideoBufferingEvent(false);
          emitVideoLoadEvent();
        }
        break;
      case ExoPlayer.STATE_ENDED:
        // ad specific events are in the AdEvent class
        mVideoPlayer.showVideoSurface(false);
        // The first ENDED after a preroll started only marks it complete; later ENDED events emit
        // video completion once until the start event clears the flag.
        if (
        mDidPrerollStart &&
          !mDidPrerollComplete &&
          mIsAdDisplayed
        ) {
          mDidPrerollComplete = true;
        } else if (!mDidEmitVideoComplete) {
          mDidEmitVideoComplete = true;
          mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_COMPLETE, null);
        }
        break;
      default:
        // IDLE
        break;
    }
  }

  private static boolean isBehindLiveWindow(ExoPlaybackException e) {
    // Only source errors qualify; the whole cause chain is searched for BehindLiveWindowException.
    if (e.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = e.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    if (
      (error instanceof ExoPlaybackException) &&
      isBehindLiveWindow((ExoPlaybackException) error)
    ) {
      // For recoverable errors (livestream behind live window), just restart playback.
      if (mIsPlayingDai) {
        // Live DAI recovery requests a new stream; the flag makes the resulting loadUrl skip the
        // startup events.
        mDidRestoreDaiLiveAfterError = true;
        new Handler(Looper.getMainLooper()).post(this::playDaiStream);
      } else {
        // Non-DAI recovery restarts the player on the same URL.
        mVideoPlayer.play(this);
      }
    } else {
      // All other errors are reported once, as preroll or video failure depending on whether an ad
      // is showing.
      if (mIsAdDisplayed) {
        emitError(Events.EVENT_ON_PREROLL_FAIL, 0, error.getMessage());
      } else {
        // Fatal for all other errors.
        emitError(Events.EVENT_ON_VIDEO_FAIL, 0, error.getMessage());
      }
    }
  }

  @Override
  public void onCues(CueGroup cueGroup) {
    // Cues go straight to the surface's subtitle view when both exist.
    MediaPlayerSurface surface = mVideoPlayer.getSurface();

    if (
      cueGroup != null &&
      surface != null &&
      surface.getSubtitleView() != null
    ) {
      surface.getSubtitleView().setCues(cueGroup.cues);
    }
  }

  @Override
  public void onMetadata(@Nullable Metadata metadata) {
    // Each ID3 TXXX text frame is passed to every registered IMA callback, which DAI uses to read
    // in-stream ad timing.
    if (metadata == null) {
      return;
    }
    for (int i = 0; i < metadata.length(); i++) {
      Metadata.Entry metaEntry = metadata.get(i);
      if (metaEntry instanceof TextInformationFrame) {
        final TextInformationFrame textInformationFrame = (TextInformationFrame) metaEntry;
        if ("TXXX".equals(textInformationFrame.id)) {
          if (mPlayerDaiCallbacks != null) {
            for (
              VideoStreamPlayer.VideoStreamPlayerCallback callback : mPlayerDaiCallbacks
            ) {
              callback.onUserTextReceived(textInformationFrame.value);
            }
          }
        }
      }
    }
  }

  // endregion

  /*
  --------------------------------------------------------------------------
      MediaSourceEventListener
  --------------------------------------------------------------------------
  */

  // region: MediaSourceEventListener

  @Override
  public void onLoadStarted(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    LoadEventInfo loadEventInfo,
    MediaLoadData mediaLoadData,
    int retryCount
  ) {
    // Each load start updates bitrate and resolution from the loaded track's format.
    if (mediaLoadData != null) {
      setBitrateAndResolution(mediaLoadData.trackFormat);
    }
  }

  @Override
  public void onLoadCanceled(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    LoadEventInfo loadEventInfo,
    MediaLoadData mediaLoadData
  ) {
    // nop
  }

  @Override
  public void onLoadCompleted(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    LoadEventInfo loadEventInfo,
    MediaLoadData mediaLoadData
  ) {
    // Completed loads refresh the format data as well.
    if (mediaLoadData != null) {
      setBitrateAndResolution(mediaLoadData.trackFormat);
    }
  }

  @Override
  public void onLoadError(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    LoadEventInfo loadEventInfo,
    MediaLoadData mediaLoadData,
    IOException error,
    boolean wasCanceled
  ) {
    // ad specific events are in the AdEvent class
    if (mIsAdDisplayed) {
      emitError(Events.EVENT_ON_PREROLL_FAIL, 0, error.getMessage());
    } else {
      emitError(Events.EVENT_ON_VIDEO_FAIL, 0, error.getMessage());
    }
  }

  @Override
  public void onUpstreamDiscarded(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    MediaLoadData mediaLoadData
  ) {
    // nop
  }

  @Override
  public void onDownstreamFormatChanged(
    int windowIndex,
    @Nullable MediaSource.MediaPeriodId mediaPeriodId,
    MediaLoadData mediaLoadData
  ) {
    // Format changes downstream update the reported bitrate and resolution.
    if (mediaLoadData != null) {
      setBitrateAndResolution(mediaLoadData.trackFormat);
    }
  }
  // endregion

  /*
  --------------------------------------------------------------------------
      DAI Events
  --------------------------------------------------------------------------
  */

  // region: Google DAI

  @Override
  public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
    // DAI only: this service listens to the new stream manager, and init starts the stream, after
    // which IMA calls loadUrl on the VideoStreamPlayer.
    mDaiStreamManager = adsManagerLoadedEvent.getStreamManager();

    if (mDaiStreamManager != null) {
      mDaiStreamManager.addAdErrorListener(this);
      mDaiStreamManager.addAdEventListener(this);
      mDaiStreamManager.init();
    }
  }

  @Override
  public void onAdError(AdErrorEvent adErrorEvent) {
    // ad specific events are in the AdEvent class
    if (mIsPlaybackStopped) {
      return; // No need to handle these events if the user stopped video.
    }

    mIsAdDisplayed = false;

    if (mIsPlayingDai) {
      emitError(
        Events.EVENT_ON_VIDEO_FAIL,
        adErrorEvent.getError().getErrorCode().getErrorNumber(),
        adErrorEvent.getError().getMessage()
      );
    } else {
      emitError(
        Events.EVENT_ON_PREROLL_FAIL,
        adErrorEvent.getError().getErrorCode().getErrorNumber(),
        adErrorEvent.getError().getMessage()
      );

      switchToPlayMediaContent(); // try playing media Content when preroll fails.
    }
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    // One listener serves both DAI and client-side prerolls; a non-null stream manager means DAI,
    // so those events go to dispatchDaiEvent.
    if (mDaiStreamManager != null) {
      dispatchDaiEvent(adEvent);
      return;
    }

    // Ad progress events are ignored.
    if (adEvent.getType() == AdEvent.AdEventType.AD_PROGRESS) {
      return;
    }

    switch (adEvent.getType()) {
      // Preroll events are sent with position 0; STARTED records the duration used by later
      // preroll payloads.
      case LOADED:
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_LOAD,
          getPrerollEventData(0.0)
        );
        break;
      case STARTED:
        Ad ad = adEvent.getAd();
        if (ad != null) {
          mPrerollDurationSeconds = ad.getDuration();
          mEventEmitter.emitEvent(
            Events.EVENT_ON_PREROLL_START,
            getPrerollEventData(0.0)
          );
        }
        break;
      case CONTENT_PAUSE_REQUESTED:
        // Pause the Player if not already paused when an ad starts
        if (!mIsAdDisplayed) {
          pause();
        }
        mIsAdDisplayed = true;
        break;
      case SKIPPED:
        // Not mediaContent
        emitPrerollCompleteEvent();
        break;
      case CLICKED:
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_CLICK,
          getPrerollClickEventData(adEvent)
        );
        break;
      case COMPLETED:
        emitPrerollCompleteEvent();
        break;
      case ALL_ADS_COMPLETED:
        // After the last ad the content (or DAI handover) starts via switchToPlayMediaContent
        // unless the user has stopped.
        if (mIsPlaybackStopped) {
          return; // No need to handle these events if the user stopped video.
        }
        mIsAdDisplayed = false;
        switchToPlayMediaContent();
        break;
      default:
        break;
    }
  }

  // endregion

  private void handleActionStartForeground(Intent intent) {
    // Must follow a startForegroundService start; the id must be non-zero.
    startForeground(
      FOREGROUND_ID,
      intent.getParcelableExtra(EXTRA_NOTIFICATION)
    );
  }

  private void handleActionResetForeground(Intent intent) {
    // Before API 31 the service first enters the foreground with the placeholder to satisfy the
    // startForegroundService contract, then drops the notification and stops itself.
    if (
      intent.getParcelableExtra(EXTRA_NOTIFICATION) != null &&
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    ) {
      startForeground(
        FOREGROUND_ID,
        intent.getParcelableExtra(EXTRA_NOTIFICATION)
      );
    }
    stopForeground(true);
    stopSelf();
  }

  private void updateCcpaConsentString(ReadableMap adParams) {
    // Stores the us_privacy string from ad params in the IAB preferences loaded in initPlayer;
    // absent keys change nothing.
    if (
      adParams != null &&
      adParams.hasKey("us_privacy")
    ) {
      USPrivacyHelper.updateCcpaConsentStringInNativeStorage(
        mSharedPrefs,
        adParams.getString("us_privacy")
      );
    }
  }

  /**
   * Keys read from the DAI maps passed in from JavaScript.
   */
  private static final String KEY_DAI_VOD_CONTENT_SOURCE_ID =
    "contentSourceId";
  private static final String KEY_DAI_VOD_VIDEO_GUID = "vodGuid";
  private static final String KEY_DAI_ADPARAMS = "adParams";

  /**
   * DAI VOD request data: content source id, video id and optional string ad tag parameters.
   */
  private static class DaiVod {

    String mContentSourceId;
    String mVodGuid;
    ReadableMap mAdParams;

    DaiVod(
      String contentSourceId,
      String vodGuid,
      @Nullable ReadableMap adParams
    ) {
      mContentSourceId = contentSourceId;
      mVodGuid = vodGuid;
      mAdParams = adParams;
    }
  }

  private static final String KEY_DAI_LIVE_DFPKASSETKEY = "dfpKAssetKey";

  /**
   * DAI live request data: asset key and optional ad tag parameters.
   */
  private static class DaiLive {

    String mDfpKAssetKey;
    ReadableMap mAdParams;

    DaiLive(String dfpKAssetKey, @Nullable ReadableMap adParams) {
      mDfpKAssetKey = dfpKAssetKey;
      mAdParams = adParams;
    }
  }

  public void setDaiVod(@Nullable ReadableMap daiVod) {
    // Both ids must be present and non-empty; otherwise the earlier mDaiVod is left as it was. Ad
    // params also update the stored consent string.
    if (
      daiVod != null &&
      daiVod.hasKey(KEY_DAI_VOD_CONTENT_SOURCE_ID) &&
      daiVod.hasKey(KEY_DAI_VOD_VIDEO_GUID)
    ) {
      String contentSourceId = daiVod.getString(
        KEY_DAI_VOD_CONTENT_SOURCE_ID
      );
      String videoGuid = daiVod.getString(KEY_DAI_VOD_VIDEO_GUID);

      if (
        contentSourceId == null ||
        contentSourceId.isEmpty() ||
        videoGuid == null ||
        videoGuid.isEmpty()
      ) {
        return;
      }

      ReadableMap adParams = null;
      if (daiVod.hasKey(KEY_DAI_ADPARAMS)) {
        adParams = daiVod.getMap(KEY_DAI_ADPARAMS);
        updateCcpaConsentString(adParams);
      }
      mDaiVod = new DaiVod(contentSourceId, videoGuid, adParams);
    }
  }

  public void setDaiLive(@Nullable ReadableMap daiLive) {
    // Needs a non-empty asset key; invalid input leaves the earlier mDaiLive untouched.
    if (daiLive != null && daiLive.hasKey(KEY_DAI_LIVE_DFPKASSETKEY)) {
      String dfpKAssetKey = daiLive.getString(KEY_DAI_LIVE_DFPKASSETKEY);

      if (dfpKAssetKey == null || dfpKAssetKey.isEmpty()) {
        return;
      }

      ReadableMap adParams = null;
      if (daiLive.hasKey(KEY_DAI_ADPARAMS)) {
        adParams = daiLive.getMap(KEY_DAI_ADPARAMS);
        updateCcpaConsentString(adParams);
      }
      mDaiLive = new DaiLive(dfpKAssetKey, adParams);
    }
  }

  private boolean willNotPlayDaiStream() {
    // True when neither complete DAI VOD nor DAI live configuration is set, meaning plain content
    // should play.
    if (
      mDaiVod != null &&
      mDaiVod.mContentSourceId != null &&
      mDaiVod.mVodGuid != null
    ) {
      return false;
    } else if (
      mDaiLive != null &&
      mDaiLive.mDfpKAssetKey != null
    ) {
      return false;
    }
    return true;
  }

  private void playDaiStream() {
    // Any preroll loader is released first; VOD wins when both DAI kinds are set.
    releaseImaAdsLoaderAndPlayerView();

    if (mDaiVod != null) {
      requestVodStream();
    } else if (mDaiLive != null) {
      requestLiveStream();
    }
  }

  private boolean didSetupDaiVariables() {
    // mIsPlayingDai is set even when this returns false for lack of a surface; the caller then
    // emits a failure.
    mIsPlayingDai = true;

    mPlayerDaiCallbacks.clear();

    VideoStreamPlayer player = createVideoStreamPlayer();

    if (mVideoPlayer.getSurface() == null) {
      return false;
    }

    // The DAI overlay view becomes IMA's display container together with the VideoStreamPlayer
    // created above.
    mViewToDrawAdInfoAndCountdownDAI = new FrameLayout(getApplicationContext());
    mViewToDrawAdInfoAndCountdownDAI.setLayoutParams(
      MediaPlayerSurface.LAYOUT_PARAMS
    );
    setAdContainerForDAI();

    mAdDisplayContainerForDai =
      ImaSdkFactory.createStreamDisplayContainer(
        mViewToDrawAdInfoAndCountdownDAI,
        player
      );

    return true;
  }

  private void requestVodStream() {
    // Old managers are destroyed, DAI views prepared, then a VOD stream request is sent; the
    // result arrives in onAdsManagerLoaded or onAdError.
    destroyAdManagers();
    if (!didSetupDaiVariables()) {
      mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_FAIL, null);
      return;
    }
    setupAdLoader();

    // The null third argument sends no API key.
    StreamRequest request =
      mSdkFactory.createVodStreamRequest(
        mDaiVod.mContentSourceId,
        mDaiVod.mVodGuid,
        null
      );
    Map<String, String> adTagParameters = getAdTagParametersFromDaiAdParams(
      mDaiVod.mAdParams
    );

    if (adTagParameters != null && !adTagParameters.isEmpty()) {
      request.setAdTagParameters(adTagParameters);
    }

    mAdsLoader.requestStream(request);
  }

  private void requestLiveStream() {
    // Same sequence as requestVodStream, using the live asset key.
    destroyAdManagers();
    if (!didSetupDaiVariables()) {
      mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_FAIL, null);
      return;
    }
    setupAdLoader();

    StreamRequest request = mSdkFactory.createLiveStreamRequest(
      mDaiLive.mDfpKAssetKey,
      null
    );
    Map<String, String> adTagParameters = getAdTagParametersFromDaiAdParams(
      mDaiLive.mAdParams
    );

    if (adTagParameters != null && !adTagParameters.isEmpty()) {
      request.setAdTagParameters(adTagParameters);
    }

    mAdsLoader.requestStream(request);
  }

  private Map<String, String> getAdTagParametersFromDaiAdParams(
    ReadableMap adParams
  ) {
    if (adParams == null) {
      return null;
    }

    Map<String, String> adTagParameters = new HashMap<>();

    for (
      ReadableMapKeySetIterator it = adParams.keySetIterator();
      it.hasNextKey();
    ) {
      String key = it.nextKey();
      String value;
      if (adParams.getType(key) == ReadableType.String) {
        value = adParams.getString(key);

        if (value != null) {
          adTagParameters.put(key, value);
        }
      }
    }

    return adTagParameters;
  }

  private VideoStreamPlayer createVideoStreamPlayer() {
    // IMA drives playback through this adapter; it shares the service's player, flags and callback
    // list.
    return new VideoStreamPlayer() {
      // region: VideoStreamPlayer callbacks
      @Override
      public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
        // Play video url
        if (!mDidRestoreDaiLiveAfterError) {
          // On a normal start IMA is ready to play the stitched stream, so preroll-complete and a
          // single load-start are emitted and load and start are re-armed.
          mEventEmitter.emitEvent(Events.EVENT_ON_PREROLL_COMPLETE, null);
          if (!mDidEmitVideoLoadStart) {
            mDidEmitVideoLoadStart = true;
            mEventEmitter.emitEvent(
              Events.EVENT_ON_VIDEO_LOAD_START,
              null
            );
          }

          mDidEmitVideoLoad = false;
          mDidEmitVideoStart = false;
        }
        // Cleared after use so only the first load after a live-window restart is quiet.
        mDidRestoreDaiLiveAfterError = false;

        setMediaUrl(url);
        mVideoPlayer.play(MediaPlayerService.this);
      }

      @Override
      public void pause() {
        mVideoPlayer.pause();
      }

      @Override
      public void resume() {
        mVideoPlayer.resume();
      }

      @Override
      public void seek(long timeMs) {
        // Ignore
      }

      @Override
      public int getVolume() {
        return getStreamVolume();
      }

      @Override
      public void addCallback(
        VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback
      ) {
        // IMA's callbacks are kept for ID3 forwarding and for the content-complete signal sent on
        // teardown.
        mPlayerDaiCallbacks.add(videoStreamPlayerCallback);
      }

      @Override
      public void removeCallback(
        VideoStreamPlayer.VideoStreamPlayerCallback videoStreamPlayerCallback
      ) {
        mPlayerDaiCallbacks.remove(videoStreamPlayerCallback);
      }

      @Override
      public void onAdBreakStarted() {
        // Ad breaks toggle mIsAdDisplayed, which suppresses content events and changes error
        // routing.
        mIsAdDisplayed = true;
      }

      @Override
      public void onAdBreakEnded() {
        mIsAdDisplayed = false;
      }

      @Override
      public void onAdPeriodStarted() {
        // Ignore
      }

      @Override
      public void onAdPeriodEnded() {
        // Ignore
      }
      // endregion

      @Override
      public VideoProgressUpdate getContentProgress() {
        // Reports period position and DAI duration from the player; before the player exists IMA
        // gets the not-ready constant.
        if (mVideoPlayer == null) {
          return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(
          mVideoPlayer.getCurrentPositionPeriod(),
          mVideoPlayer.getDurationForDai()
        );
      }
    };
  }

  private void dispatchDaiEvent(AdEvent adEvent) {
    // DAI ad events become the same preroll events the client-side path emits, with the ad
    // position estimated from ticks and quartiles.
    switch (adEvent.getType()) {
      case LOADED:
        // Fired by the StreamManager when stream ad metadata is available.
        mDaiAdCurrentTime = 0;
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_LOAD,
          getPrerollEventData(0.0)
        );
        break;
      case STARTED:
        // A missing or negative duration is stored as 0.
        mPrerollDurationSeconds = getAdEventDurationInSeconds(adEvent);
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_START,
          getPrerollEventData(0.0)
        );
        mDaiAdCurrentTime = 0;
        mDaiAdInProgress = true;
        break;
      case CLICKED:
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_CLICK,
          getPrerollClickEventData(adEvent)
        );
        mDaiAdInProgress = false;
        break;
      case SKIPPED:
        // The player jumps ahead by the estimated remaining ad time: a 30 s ad at 10 s, position
        // 100000 ms, seeks to 120000 ms.
        mDaiAdInProgress = false;
        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_COMPLETE,
          getPrerollEventData(mDaiAdCurrentTime)
        );

        // Skip past the remainder of the ad.
        mVideoPlayer.seekTo(
          (int) (mVideoPlayer.getCurrentPositionMs() + (adEvent.getAd().getDuration() - mDaiAdCurrentTime) * 1_000)
        );
        break;
      case COMPLETED:
        mDaiAdInProgress = false;
        break;
      case FIRST_QUARTILE:
        // Quartiles correct the tick estimate; for a 20 s ad they set 5, 10 and 15 s.
        mDaiAdCurrentTime = mPrerollDurationSeconds / 4.0;
        break;
      case MIDPOINT:
        mDaiAdCurrentTime = mPrerollDurationSeconds / 2.0;
        break;
      case THIRD_QUARTILE:
        mDaiAdCurrentTime = (mPrerollDurationSeconds / 4.0) * 3;
        break;
      case AD_BREAK_STARTED:
        // For Preroll announce Preroll Starting Early
        mIsAdDisplayed = true;

        mEventEmitter.emitEvent(Events.EVENT_ON_PREROLL_LOAD_START, null);
        break;
      case AD_BREAK_ENDED:
        // The end of a break emits preroll-complete followed by the content load-start, load and
        // start events, with load marked done so ticks do not repeat it.
        mIsAdDisplayed = false;

        mEventEmitter.emitEvent(
          Events.EVENT_ON_PREROLL_COMPLETE,
          getPrerollEventData(getAdEventDurationInSeconds(adEvent))
        );

        mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_LOAD_START, null);
        mDidEmitVideoLoad = true;
        mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_LOAD, null);
        mEventEmitter.emitEvent(Events.EVENT_ON_VIDEO_START, getMediaEventData());
        break;
      case PAUSED:
        // A pause stops the ad clock; ticks do not resume it.
        mDaiAdInProgress = false;
        break;
      default:
        break;
    }
  }

  private double getAdEventDurationInSeconds(AdEvent adEvent) {
    // Ad duration in seconds, with a missing ad or negative duration mapped to 0.
    double durationInSeconds = adEvent.getAd() != null
      ? adEvent.getAd().getDuration()
      : 0;

    return durationInSeconds < 0 ? 0 : durationInSeconds;
  }

  private int getStreamVolume() {
    // Fixed placeholder volume.
    return 100;
  }

  private void eraseDaiInfo() {
    // Drops DAI configuration and the display container and detaches the DAI overlay view.
    mIsPlayingDai = false;

    mAdDisplayContainerForDai = null;

    mDaiLive = null;
    mDaiVod = null;

    removeViewFromParent(mViewToDrawAdInfoAndCountdownDAI);
    mViewToDrawAdInfoAndCountdownDAI = null;
  }

  private void removeViewFromParent(View view) {
    // Safe to call with null or detached views; only a ViewGroup parent is handled.
    if (view != null && view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  /**
   * Runs the block on the ExoPlayer's application looper; it is silently dropped when no player
   * exists.
   */
  public void runCodeBlockOnPlayerThread(Runnable runnable) {
    if (mVideoPlayer == null) {
      return;
    }

    ExoPlayer localPlayer = mVideoPlayer.getExoPlayer();

    if (localPlayer == null) {
      return;
    }

    new Handler(localPlayer.getApplicationLooper()).post(runnable);
  }
}
