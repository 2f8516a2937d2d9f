/*
 * Wraps an ExoPlayer that plays one stream URL, either HLS or progressive, into a TextureView
 * taken from a MediaPlayerSurface. The caller sets the URL with setMediaUrl, attaches a surface,
 * then calls play, which builds a media source from the URL and prepares the player. One
 * MediaPlayerService receives both player events and media source events. Caption and video flags
 * are stored in fields and pushed into the shared DefaultTrackSelector by updateTrackInfo once
 * tracks are mapped, and that method also decides whether the video surface is visible. The
 * position and duration getters turn the library's unknown-time value into 0.
 */
package com.torlelor.android.plus.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.NoSuchElementException;

public class VideoPlayerImpl implements VideoPlayer {
    private static final String TAG = "RNPlayer(Player):";
    private static final String HLS_EXTENSION = ".m3u8";

    private String mStreamURL;
    private boolean mClosedCaptionEnabled;
    /**
     * Starts true, so the video renderer stays enabled until setVideoTrackEnabled(false) is called
     * and updateTrackInfo applies it.
     */
    private boolean mVideoTrackEnabled = true;

    private ExoPlayer mExoPlayer;
    private DataSource.Factory mMediaDataSourceFactory;
    private DefaultTrackSelector mTrackSelector; // Additional processing to select tracks
    private TextureView mTextureView;
    private boolean mIsShowVideoSurface;
    private MediaPlayerSurface mSurface;
    /**
     * Replaced on every createMediaSource call to match the latest URL's type, and null until the
     * first such call.
     */
    private MediaSource.Factory mMediaSourceFactory;
    /**
     * Reused by getCurrentPositionPeriod, so each call fills this one Period instead of allocating
     * a new one.
     */
    private Timeline.Period mPeriod = new Timeline.Period();

    public VideoPlayerImpl(Context context, MediaPlayerService playerListener) {
        Util.getUserAgent(context, TAG);

        mTrackSelector = new DefaultTrackSelector(context);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        mMediaDataSourceFactory =
                new DefaultDataSource.Factory(context);

        this.mExoPlayer =
                new ExoPlayer.Builder(context)
                        .setBandwidthMeter(bandwidthMeter)
                        .setTrackSelector(mTrackSelector)
                        .setLoadControl(loadControl)
                        .build();
        // Player events go to the listener here, and prepare separately adds the same listener for
        // media source events.
        this.mExoPlayer.addListener(playerListener);
    }

    public void setSurface(MediaPlayerSurface surface) {
        this.mSurface = surface;
        this.mTextureView = surface.getTextureView();
        // Remove existing surface
        this.mExoPlayer.clearVideoSurface();

        if (this.mTextureView != null) {
            // Re-add surface
            this.mExoPlayer.setVideoTextureView(this.mTextureView);
            // Reapplies the visibility last requested through showVideoSurface to the new view.
            this.showVideoSurface(this.mIsShowVideoSurface);
        }
    }

    public MediaPlayerSurface getSurface() {
        return this.mSurface;
    }

    @Override
    public void showVideoSurface(boolean isVisible) {
        // The flag is stored at once so that a later setSurface can reapply it. The view change is
        // posted to the main looper because views may only be touched on the UI thread, and the
        // post reads mTextureView when it runs, not when this method is called.
        this.mIsShowVideoSurface = isVisible;
        (new Handler(Looper.getMainLooper()))
                .post(
                        () -> {
                            if (this.mTextureView != null) {
                                this.mTextureView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
    }

    @Override
    public int getWidth() {
        return this.mTextureView == null ? 0 : this.mTextureView.getWidth();
    }

    @Override
    public int getHeight() {
        return this.mTextureView == null ? 0 : this.mTextureView.getHeight();
    }

    public ViewGroup getAdContainerView() {
        return this.mSurface == null ? null : this.mSurface.getAdContainerView();
    }

    public void play(MediaPlayerService playerListener) {
        // playWhenReady is set before preparing, so playback starts as soon as the player becomes
        // ready.
        this.mExoPlayer.setPlayWhenReady(true);
        // setMediaUrl must be called first, because a null URL makes createMediaSource throw a
        // NullPointerException.
        this.prepare(playerListener);
    }

    public void stop() {
        this.mExoPlayer.setPlayWhenReady(false);

        // A NoSuchElementException from the player's stop is caught and dropped, so that exception
        // does not propagate once playWhenReady is cleared.
        try {
            this.mExoPlayer.stop();
        } catch (NoSuchElementException e) {
        }
    }

    public void pause() {
        this.mExoPlayer.setPlayWhenReady(false);
    }

    public void resume() {
        this.mExoPlayer.setPlayWhenReady(true);
    }

    public void seekTo(int positionMs) {
        // Clamps the position into 0..duration: with a 60000 ms duration, -500 seeks to 0 and
        // 90000 seeks to 60000. While the duration is unknown, every seek goes to 0.
        long position =
                this.mExoPlayer.getDuration() == C.TIME_UNSET
                        ? 0
                        : Math.min(Math.max(0, positionMs), this.getDurationMs());
        this.mExoPlayer.seekTo(position);
    }

    public void setMediaUrl(String url) {
        this.mStreamURL = url;
    }

    public void setClosedCaptionEnabled(boolean isEnabled) {
        this.mClosedCaptionEnabled = isEnabled;
        // Until the selector has mapped track info, updateTrackInfo returns early and the flag
        // only waits for a later call.
        this.updateTrackInfo();
    }

    public void setVideoTrackEnabled(boolean isEnabled) {
        this.mVideoTrackEnabled = isEnabled;
        this.updateTrackInfo();
    }

    /**
     * An unknown position, C.TIME_UNSET, reads as 0.
     */
    public int getCurrentPositionMs() {
        return (int)
                (this.mExoPlayer.getCurrentPosition() == C.TIME_UNSET
                        ? 0
                        : this.mExoPlayer.getCurrentPosition());
    }

    /**
     * Returns the raw duration, so C.TIME_UNSET passes through, unlike getDurationMs.
     */
    public long getDurationForDai() {
        return this.mExoPlayer.getDuration();
    }

    public int getDurationMs() {
        return (int)
                (this.mExoPlayer.getDuration() == C.TIME_UNSET
                        ? 0
                        : this.mExoPlayer.getDuration());
    }

    public long getBufferedDurationMs() {
        // Reports the buffered position, an absolute time in the stream rather than the length
        // buffered ahead, and returns 0 while the duration is unknown.
        return this.mExoPlayer.getDuration() == C.TIME_UNSET
                ? 0
                : this.mExoPlayer.getBufferedPosition();
    }

    public boolean isPaused() {
        // Reflects only playWhenReady, so it is true before play and after stop as well as after
        // pause.
        return !this.mExoPlayer.getPlayWhenReady();
    }

    /**
     * Returns the playback position in the current period.
     *
     * @return The position relative to the start of the current period in milliseconds, or the
     *     plain playback position if the timeline is empty.
     */
    public long getCurrentPositionPeriod() {
        long posInCurrentPeriod = this.mExoPlayer.getCurrentPosition();

        Timeline currentTimeline = this.mExoPlayer.getCurrentTimeline();
        boolean hasTimeline = !currentTimeline.isEmpty();
        if (hasTimeline) {
            // For example, a position of 10000 ms where the current period starts at 4000 ms in
            // the window gives 6000 ms.
            currentTimeline.getPeriod(this.mExoPlayer.getCurrentPeriodIndex(), this.mPeriod);
            posInCurrentPeriod =
                    posInCurrentPeriod - this.mPeriod.getPositionInWindowMs();
        }

        return posInCurrentPeriod;
    }

    private void prepare(MediaPlayerService playerListener) {
        MediaSource videoSource = this.createMediaSource(this.mStreamURL);
        // Load events from the media source are delivered on the player's application looper to
        // the same listener that gets player events.
        videoSource.addEventListener(new Handler(this.mExoPlayer.getApplicationLooper()), playerListener);

        // Rebinds the current TextureView, if there is one, before the new source is set.
        if (this.mTextureView != null) {
            this.mExoPlayer.setVideoTextureView(this.mTextureView);
        }

        this.mExoPlayer.setMediaSource(videoSource);
        this.mExoPlayer.prepare();
    }

    public void updateTrackInfo() {
        MappingTrackSelector.MappedTrackInfo trackInfo = this.mTrackSelector.getCurrentMappedTrackInfo();
        // Null until the selector has mapped tracks for a prepared source, and in that case the
        // stored flags wait for a later call.
        if (trackInfo == null) {
            return;
        }

        boolean updateSurfaceViewFlag = false;
        // Renderer index i is shared by the player, the mapped track info and the selector
        // parameters.
        for (int i = 0; i < this.mExoPlayer.getRendererCount(); i++) { // Iterate over all renderers
            int trackType = this.mExoPlayer.getRendererType(i);
            TrackGroupArray groups = trackInfo.getTrackGroups(i);
            // Renderers with no track groups are skipped, so they never set the surface flag.
            if (groups.length == 0) {
                continue;
            }

            switch (trackType) {
                case C.TRACK_TYPE_VIDEO:
                    // Parameters change only when the disabled state disagrees with the flag. For
                    // example, disabled true while mVideoTrackEnabled is true re-enables the
                    // renderer, and matching states are left alone.
                    if (this.mTrackSelector.getParameters().getRendererDisabled(i)
                            == this.mVideoTrackEnabled) {
                        this.mTrackSelector.setParameters(
                                this.mTrackSelector
                                        .buildUponParameters()
                                        .setRendererDisabled(i, !this.mVideoTrackEnabled));
                    }
                    // The surface is made visible whenever a video renderer has track groups,
                    // whatever mVideoTrackEnabled holds.
                    updateSurfaceViewFlag = true;
                    break;

                case C.TRACK_TYPE_TEXT: // ClosedCaption
                    if (!this.mClosedCaptionEnabled) { // Disable CC
                        // Clears any caption override and then disables the renderer, as two
                        // separate parameter updates.
                        this.mTrackSelector.setParameters(
                                this.mTrackSelector.buildUponParameters().clearSelectionOverrides(i));
                        this.mTrackSelector.setParameters(
                                this.mTrackSelector.buildUponParameters().setRendererDisabled(i, true));
                    } else { // Enable CC
                        // Find and enable CCs
                        enableClosedCaptionForTrackGroup(groups, i, trackInfo);
                    }
                default:
                    break;
            }
        }
        // Hides the surface when no video renderer with track groups was found, as with an
        // audio-only stream.
        this.showVideoSurface(updateSurfaceViewFlag);
    }

    public ExoPlayer getExoPlayer() {
        return this.mExoPlayer;
    }

    public DataSource.Factory getMediaDataSourceFactory() {
        return this.mMediaDataSourceFactory;
    }

    public MediaSource.Factory getMediaSourceFactory() {
        return this.mMediaSourceFactory;
    }

    public MediaSource createMediaSource(String url) {
        // Any URL containing .m3u8 anywhere, including a query string such as index.m3u8?x=1, is
        // treated as HLS, and every other URL is progressive.
        if (!url.contains(HLS_EXTENSION)) {
            this.mMediaSourceFactory = new ProgressiveMediaSource.Factory(this.mMediaDataSourceFactory);
        } else {
            // Chunkless preparation is off, so HLS preparation loads media segments to learn
            // formats instead of relying only on playlist attributes.
            this.mMediaSourceFactory =
                    new HlsMediaSource.Factory(this.mMediaDataSourceFactory)
                            .setAllowChunklessPreparation(false);
        }

        MediaItem mediaItem = new MediaItem.Builder().setUri(url).build();
        return this.mMediaSourceFactory.createMediaSource(mediaItem);
    }

    private void enableClosedCaptionForTrackGroup(
            TrackGroupArray groups, int rendererIndex, MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        // Every track the renderer supports without exceeding its capabilities gets an override.
        // Each update replaces the renderer's override for these groups, so the last supported
        // track in group-then-track order stays selected: tracks unsupported, supported, supported
        // in group 0 end at override (0, 2).
        for (int j = 0; j < groups.length; j++) {
            TrackGroup trackGroup = groups.get(j);
            for (int k = 0; k < trackGroup.length; k++) {
                String supportString =
                        RendererCapabilities.isFormatSupported(
                                mappedTrackInfo.getTrackSupport(rendererIndex, j, k),
                                false /*allowExceedsCapabilities*/)
                                ? "+"
                                : "-";
                if (supportString.equals("+")) {
                    DefaultTrackSelector.SelectionOverride selectionOverride =
                            new DefaultTrackSelector.SelectionOverride(j, k);

                    // The renderer is also re-enabled, undoing any disable from the caption-off
                    // path.
                    this.mTrackSelector.setParameters(
                            this.mTrackSelector
                                    .buildUponParameters()
                                    .setSelectionOverride(rendererIndex, groups, selectionOverride)
                                    .setRendererDisabled(rendererIndex, false));
                }
            }
        }
    }
}
