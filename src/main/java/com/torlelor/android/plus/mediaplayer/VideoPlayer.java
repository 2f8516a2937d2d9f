package com.torlelor.android.plus.mediaplayer;

import android.view.ViewGroup;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * Contract between MediaPlayerService and a concrete player. It exposes the ExoPlayer and the
 * media and data source factories so callers can build sources. Positions and durations typed int
 * are in milliseconds and top out at Integer.MAX_VALUE, about 24.8 days. seekTo,
 * setClosedCaptionEnabled and setVideoTrackEnabled are reached from the React module only through
 * the service's player thread.
 */
public interface VideoPlayer {

    /**
     * Set media source url
     */
    void setMediaUrl(String mediaUrl);

    /**
     * Set media player surface view.
     * @param surface
     */
    void setSurface(MediaPlayerSurface surface);

    /**
     * Get media player surface view.
     * @return MediaPlayerSurface
     */
    MediaPlayerSurface getSurface();

    /**
     * Get ad container view.
     * @return ViewGroup
     */
    ViewGroup getAdContainerView();

    /**
     * Get ExoPlayer instance.
     * @return ExoPlayer
     */
    ExoPlayer getExoPlayer();


    /**
     * Get media width.
     * @return int
     */
    int getWidth();

    /**
     * Get media height.
     * @return int
     */
    int getHeight();

    /**
     * Get media duration.
     * @return int duration
     */
    int getDurationMs();

    /**
     * Get current position within the period.
     * @return long position
     */
    long getCurrentPositionPeriod();

    /**
     * Get media duration for DAI.
     * @return long duration
     */
    long getDurationForDai();

    /**
     * Get media current position.
     * @return int currentPosition
     */
    int getCurrentPositionMs();

    /**
     * Get media cached duration.
     * @return long cachedDuration
     */
    long getBufferedDurationMs();

    /**
     * Set closed caption enabled.
     * @param isEnabled
     */
    void setClosedCaptionEnabled(boolean isEnabled);

    /**
     * Set video track enabled.
     * @param isEnabled
     */
    void setVideoTrackEnabled(boolean isEnabled);

    /**
     * Set video track information on player.
     */
    void updateTrackInfo();

    /**
     * Play
     */
    void play(MediaPlayerService service);

    /**
     * Pause
     */
    void pause();

    /**
     * Resume
     */
    void resume();

    /**
     * Stop
     */
    void stop();

    /**
     * Seek to position.
     * @param ms
     */
    void seekTo(int ms);

    /**
     * isPause
     * @return boolean
     */
    boolean isPaused();

    /**
     * showVideoSurface
     * @param show
     */
    void showVideoSurface(boolean show);

    /**
     * get MediaSource.Factory
     * @return MediaSource.Factory.
     */
    MediaSource.Factory getMediaSourceFactory();

    /**
     * get DataSourceFactory
     * @return DataSource.Factory.
     */
    DataSource.Factory getMediaDataSourceFactory();

    /**
     * create MediaSource
     * @param mediaUrl url to play
     * @return MediaSource.
     */
    MediaSource createMediaSource(String mediaUrl);

}
