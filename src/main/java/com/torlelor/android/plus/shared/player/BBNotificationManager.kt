/*
 * Drives the media-playback notification for a player service. It creates a low-importance channel
 * and attaches an ExoPlayer PlayerNotificationManager to the forwarding player and media session.
 * A nested adapter supplies the title, text and artwork from the session controller's metadata.
 * The custom session actions are rewind, forward, speed, a favourite toggle, and skip buttons when
 * the queue holds more than one item. They are chosen on an IO coroutine that looks up favourite
 * state, then applied on the main thread, and BBPlaybackActions calls back here whenever they need
 * rebuilding. Callers show or hide the notification by attaching or detaching the player.
 */
package com.torlelor.android.plus.shared.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.domain.usecase.IsItemFavoriteUseCase
import com.torlelor.android.plus.shared.utils.logd
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.java.KoinJavaComponent

/**
 * The NotificationChannel, the compat builder and the PlayerNotificationManager all use this ID,
 * so they must agree for notifications to land in the channel created in createChannel.
 */
private const val NOW_PLAYING_CHANNEL_ID = "com.torlelor.android.plus.media.NOW_PLAYING"

/**
 * Both the PlayerNotificationManager and notifyIfPossible post under this ID, so a later post
 * replaces the earlier one instead of adding a second notification.
 */
private const val NOW_PLAYING_NOTIFICATION_ID = 99

/**
 * Constructing it has side effects: it cancels the app's notifications, creates the channel and
 * attaches fwdPlayer to the notification manager straight away.
 */
class BBNotificationManager(
    private val serviceScope: CoroutineScope,
    private val ctx: Context,
    internal val fwdPlayer: BBForwardingPlayer,
    internal val connector: MediaSessionConnector,
    private val notificationListener: PlayerNotificationManager.NotificationListener
) {

    internal val tag = this::class.java.simpleName

    private val systemNotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Resolved from the global Koin container at construction, so IsItemFavoriteUseCase must be
     * registered before this class is created.
     */
    private val isItemFavoriteUseCase: IsItemFavoriteUseCase = KoinJavaComponent.getKoin()
        .get()
    /**
     * These three are assigned exactly once in init, which must run before any method below reads
     * them.
     */
    private val playbackActions: BBPlaybackActions
    private val notificationBuilder: NotificationCompat.Builder
    private val manager: PlayerNotificationManager
    /**
     * Holds the latest favourite lookup so that a newer request cancels the older one, keeping a
     * stale result from overwriting the action list.
     */
    private var updateJob: Job? = null

    /**
     * Detaching the player takes the notification down, and invalidating the playback state makes
     * the connector republish state and actions to the session.
     */
    fun hideNotification() {
        manager.setPlayer(null)
        connector.invalidateMediaSessionPlaybackState()
    }

    /**
     * Actions are refreshed only while playing; attaching the player afterwards lets the manager
     * draw the notification with them.
     */
    fun showNotification() {
        if (fwdPlayer.isPlaying) {
            setActionsForMedia()
        }
        manager.setPlayer(fwdPlayer)
    }

    /**
     * With one queued item that is not a favourite, this sets four providers: rewind, forward,
     * speed and addFavorite. With three items it sets six, with the favourite toggle placed
     * between skipPrevious and skipNext. Without current metadata it launches nothing, but the
     * previous job is still cancelled.
     */
    private fun setCustomActionProvides() {
        val pb = playbackActions
        updateJob?.cancel()
        fwdPlayer.currentMediaMeta?.mediaIdData?.let { item ->
            updateJob = serviceScope.launch(Dispatchers.IO) {
                // A null answer from the use case counts as not favourite.
                val isFav = isItemFavoriteUseCase.invoke(item) ?: false
                // The lookup runs on IO, but the connector is updated on the main dispatcher.
                withContext(Dispatchers.Main) {
                    if (fwdPlayer.mediaItemCount == 1) {
                        connector.setCustomActionProviders(
                            pb.rewindAction,
                            pb.forwardAction,
                            pb.speedAction,
                            if (isFav) pb.removeFavorite else pb.addFavorite
                        )
                    } else {
                        connector.setCustomActionProviders(
                            pb.rewindAction,
                            pb.forwardAction,
                            pb.speedAction,
                            pb.skipPrevious,
                            if (isFav) pb.removeFavorite else pb.addFavorite,
                            pb.skipNext
                        )
                    }
                    logd("[setCustomActionProvides] should be updated by now")
                }
            }
        }
    }


    /**
     * The channel is created before the builders refer to its ID. playbackActions is assigned
     * before its change callback can run setCustomActionProvides, which reads it.
     */
    init {
        val name = ctx.getString(R.string.notification_channel)
        val descriptionText = ctx.getString(R.string.notification_channel_description)
        createChannel(name, descriptionText)
        playbackActions =
            BBPlaybackActions(ctx.applicationContext).apply {
                setServiceScope(this@BBNotificationManager.serviceScope)
                // Whenever BBPlaybackActions reports a change, the connector's action list is
                // rebuilt from the current favourite state.
                notifyCustomActionChanged { setCustomActionProvides() }
            }
        notificationBuilder = NotificationCompat.Builder(ctx, NOW_PLAYING_CHANNEL_ID).apply {
            setContentTitle(name)
            setContentText(descriptionText)
            setSmallIcon(R.drawable.bloomberg)
            setStyle(
                androidx.media.app.NotificationCompat.MediaStyle(
                    this
                ).setMediaSession(
                    connector.mediaSession.sessionToken
                )
            )
            setContentIntent(connector.mediaSession.controller.sessionActivity)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setColor(ContextCompat.getColor(ctx, R.color.colorControlActivated))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
        // A separate controller on the same session token lets DescriptionAdapter read metadata at
        // the moment the manager asks.
        val token = connector.mediaSession.sessionToken
        val mediaController = MediaControllerCompat(ctx, token)
        val builder = PlayerNotificationManager.Builder(ctx, NOW_PLAYING_NOTIFICATION_ID, NOW_PLAYING_CHANNEL_ID)
        with(builder) {
            setMediaDescriptionAdapter(DescriptionAdapter(mediaController))
            setNotificationListener(notificationListener)
        }
        // The built-in skip, rewind and fast-forward buttons are switched off, leaving those
        // controls to the custom actions this class sets on the connector.
        manager = with(builder.build()) {
            setPlayer(fwdPlayer)
            setMediaSessionToken(connector.mediaSession.sessionToken)
            setSmallIcon(R.drawable.bloomberg)
            setUsePreviousActionInCompactView(false)
            setUseNextActionInCompactView(false)
            setUseNextAction(false)
            setUsePreviousAction(false)
            setUseRewindAction(false)
            setUseFastForwardAction(false)
            this
        }
    }

    /**
     * A live item gets normal speed, a cancel button that sends ACTION_STOP and no connector
     * actions. A recorded item gets builder actions, its saved speed and a favourite lookup; in a
     * two-item queue that adds rewind, speed, forward, pause, previous and next, six actions.
     */
    private fun setActionsForMedia() {
        if (fwdPlayer.isCurrentMediaItemLive()) {
            Log.i(tag, "setting playback notification for live radio")
            fwdPlayer.setPlaybackSpeed(1.0f)
            notificationBuilder.apply {
                setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle(notificationBuilder)
                        .setMediaSession(connector.mediaSession.sessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(
                            MediaButtonReceiver.buildMediaButtonPendingIntent(
                                ctx,
                                PlaybackStateCompat.ACTION_STOP
                            )
                        )
                )
            }
            // An empty provider list clears seek, speed and favourite actions left over from a
            // recorded item.
            connector.setCustomActionProviders()
        } else {
            Log.i(tag, "notify for recorded media")
            with(playbackActions) {
                notificationBuilder.apply {
                    addAction(notificationRewAction)
                    addAction(notificationSpeed)
                    addAction(notificationFwdAction)
                    addAction(
                        NotificationCompat.Action(
                            R.drawable.pause,
                            "Pause",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(
                                ctx,
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                            )
                        )
                    )
                }
                Log.d(tag, "setting playback speed from prefs")
                // Recorded media plays at the speed stored in preferences, while the live branch
                // above pins it to 1.0.
                fwdPlayer.setPlaybackSpeed(speedPreferences.speedSetting)
                if (fwdPlayer.mediaItemCount > 1) {
                    notificationBuilder.apply {
                        addAction(notificationPrevAction)
                        addAction(notificationNextAction)
                    }
                }

            }
            setCustomActionProvides()
        }
    }

    /**
     * Leftover notifications are cleared first. Below API 26 channels do not exist, so only that
     * cancel step runs; IMPORTANCE_LOW keeps the channel silent.
     */
    private fun createChannel(name: String, descriptionText: String) {
        cancelAppPlaying()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                NOW_PLAYING_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = descriptionText
                setName(name)
                systemNotificationManager.createNotificationChannel(this)
            }
        }
    }

    /**
     * A missing permission only logs, so construction carries on without clearing anything.
     */
    private fun cancelAppPlaying() {
        try {
            val notificationManager = ctx.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.cancelAll()
            systemNotificationManager.cancelAll()
        } catch (se: SecurityException) {
            Log.w(tag, "app needs notification permission")
        }
    }

    /**
     * Posts the compat builder's notification under the shared ID; a SecurityException is logged
     * instead of being thrown.
     */
    private fun notifyIfPossible() {
        try {
            systemNotificationManager.notify(NOW_PLAYING_NOTIFICATION_ID, notificationBuilder.build())
        } catch (se: SecurityException) {
            Log.w(tag, "app needs notification permission")
        }
    }

    /**
     * Every callback reads controller.metadata at call time and ignores the Player argument, so
     * the text follows whatever the session last published.
     */
    inner class DescriptionAdapter(private val controller: MediaControllerCompat) :
        PlayerNotificationManager.MediaDescriptionAdapter {

        var currentIconUri: Uri? = null
        var currentBitmap: Bitmap? = null

        override fun getCurrentContentTitle(player: Player): String {
            val metaData: MediaMetadataCompat = controller.metadata
            val description: MediaDescriptionCompat = metaData.description
            return description.title.toString()
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return controller.sessionActivity
        }

        /**
         * A missing subtitle returns null, and the notification then shows no content text.
         */
        override fun getCurrentContentText(player: Player): String? {
            val metaData: MediaMetadataCompat = controller.metadata
            val description: MediaDescriptionCompat = metaData.description
            val subtitle = description.subtitle
            return subtitle?.toString()
        }

        /**
         * A bitmap is returned synchronously only when the URI is unchanged and its download has
         * finished; otherwise the method returns null and delivers the image later through the
         * callback. For example, the first call for uri1 returns null and starts a download, and a
         * later call for uri1 gets the cached bitmap. Switching to uri2 clears the cache, so a
         * late uri1 result is discarded.
         */
        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            val description: MediaDescriptionCompat = controller.metadata.description
            val uri: Uri? = description.iconUri

            if (uri != null) {
                // reuse the cached bitmap while the icon is unchanged
                if (currentIconUri == uri) {
                    currentBitmap?.let {
                        return it
                    }
                }
                // The URI is recorded and the previous item's bitmap dropped before the download
                // finishes; currentBitmap is set only by a download for the URI still current.
                currentIconUri = uri
                currentBitmap = null
                serviceScope.launch {
                    val downloadedBitmap = uri.toString().getDownloadedBitmap(
                        R.drawable.bloomberg_grey
                    )
                    // A failed or outdated download logs an error and never invokes the callback.
                    if (downloadedBitmap != null && currentIconUri == uri) {
                        currentBitmap = downloadedBitmap
                        callback.onBitmap(downloadedBitmap)
                    } else {
                        Log.e(tag, "can't get bitmap for $uri")
                    }
                }
            }

            // This is reached when there is no icon URI, in which case no download starts, or when
            // a download has just been launched.
            return null
        }

    }
}
