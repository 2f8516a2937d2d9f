/*
 * Supplies the playback controls for a media session and its notification: notification buttons
 * that send media-button or broadcast intents, and MediaSessionConnector custom action providers
 * for speed, 30-second rewind and forward, queue skipping and favorite toggling. Each provider has
 * two halves: getCustomAction builds the button the session shows, and onCustomAction runs when
 * that button's action string comes back. The favorite providers run their work on the coroutine
 * scope set through setServiceScope. They then call the listener registered with
 * notifyCustomActionChanged on the main thread. Rewind, forward and skip actions also send
 * analytics built from the player's current media metadata.
 */
package com.torlelor.android.plus.shared.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.domain.usecase.SetMediaItemFavoriteStatusUseCase
import com.torlelor.android.plus.shared.utils.THIRTY_SECONDS_IN_MILLIS
import com.torlelor.android.plus.shared.utils.logd
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent

private const val SPEED = "SPEED"

private const val PLAYBACK_REQUEST_CODE = 33

class BBPlaybackActions(private val ctx: Context, ) {
  private val tag = this.javaClass.simpleName
  /**
   * Stays null until setServiceScope is called, and while it is null the favorite actions start no
   * work.
   */
  private var scope: CoroutineScope? = null
  val speedPreferences: PlayerSpeedPreferences = PlayerSpeedPreferences(ctx)
  /**
   * Resolved from Koin when the object is built, so the Koin graph must already provide this use
   * case by then.
   */
  private val setMediaItemFavoriteStatusUseCase: SetMediaItemFavoriteStatusUseCase = KoinJavaComponent.getKoin().get()
  /**
   * Defaults to a no-op, so favorite changes made before a listener is registered update nothing.
   */
  private var notifyCustomActionUpdated: () -> Unit = {}
  val notificationRewAction: NotificationCompat.Action = NotificationCompat.Action.Builder(
    R.drawable.icon_44_rewind,
    ctx.getString(R.string.rewind_text),
    MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_REWIND)
  ).build()
  val notificationFwdAction: NotificationCompat.Action = NotificationCompat.Action.Builder(
    R.drawable.icon_44_forward,
    ctx.getString(R.string.forward_text),
    MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_FAST_FORWARD)
  ).build()

  val notificationPrevAction: NotificationCompat.Action = NotificationCompat.Action.Builder(
    R.drawable.skip_previous,
    ctx.getString(R.string.skip_prev_text),
    MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
  ).build()

  val notificationNextAction: NotificationCompat.Action = NotificationCompat.Action.Builder(
    R.drawable.skip_next,
    ctx.getString(R.string.skip_next_text),
    MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
  ).build()

  /**
   * Icon and label are read from speedPreferences only once, at construction, so this notification
   * button does not follow later speed changes.
   */
  val notificationSpeed: NotificationCompat.Action = NotificationCompat.Action.Builder(
      speedPreferences.controlIcon,
      ctx.getString(speedPreferences.controlString),
      PendingIntent.getBroadcast(
        ctx,
        PLAYBACK_REQUEST_CODE,
        Intent().also { it.action = SPEED },
        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    ).build()

  fun setServiceScope(coroutineScope: CoroutineScope) {
    scope = coroutineScope
  }

  fun notifyCustomActionChanged(updateListener: () -> Unit) {
    notifyCustomActionUpdated = updateListener
  }

  /**
   * Besides logging the action, sends a 100% completion event when the position has reached the
   * metadata's duration, for example after a forward seek to the end of the track.
   */
  private fun handleForwardAnalyticAction(action: String, player: BBForwardingPlayer) {
    val meta = player.currentMediaMeta
    if (meta != null) {
      // Compares the player position with durationData as stored, so both must use the same unit
      // for completion to be detected.
      if (player.currentPosition >= meta.durationData) {
        BBAnalytics.logCompletionWithMetadata(100, meta)
        Log.d(tag,"sending 100% completion Analytic ${meta.titleData}")
      }
      BBAnalytics.logActionWithMetadata(action, player.currentPosition, meta)
    } else {
      Log.w(tag, "data for $action analytic is missing")
    }
  }

  private fun handleOtherAnalyticAction(action: String, player: BBForwardingPlayer) {
    val meta = player.currentMediaMeta
    if (meta != null) {
      BBAnalytics.logActionWithMetadata(action, player.currentPosition, meta)
    } else {
      Log.w(tag, "Metadata for $action analytic is missing")
    }
  }

  /**
   * The speed button's label and icon come from speedPreferences each time the session rebuilds
   * its custom actions.
   */
  val speedAction = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        SPEED -> {
          speedPreferences.speedPressed()
        }
        else -> {
          Log.w(tag, "bad player speed action")
        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      // Building the action also applies the stored speed to the player, so a speed change reaches
      // playback when the action is next requested.
      player.setPlaybackSpeed(speedPreferences.speedSetting)
      return PlaybackStateCompat.CustomAction.Builder(
        SPEED,
        ctx.getString(speedPreferences.controlString),
        speedPreferences.controlIcon
      ).build()
    }

  }


  val rewindAction = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "rewind" -> {
          // need to make sure we don't rewind past position 0
          player.seekTo((player.currentPosition - THIRTY_SECONDS_IN_MILLIS).coerceAtLeast(0))
          // The cast throws if the session's player is not a BBForwardingPlayer, so every provider
          // that sends analytics needs that player type.
          handleOtherAnalyticAction("rewind", player as BBForwardingPlayer)
        }
        else -> {
          Log.w(tag,"bad rewind action")
        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "rewind",
        ctx.getString(R.string.rewind_text),
        R.drawable.icon_44_rewind
      ).build()
    }

  }
  val forwardAction = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "forward" -> {
          // need to make sure we are not going forward more than the track duration
          player.seekTo((player.currentPosition + THIRTY_SECONDS_IN_MILLIS).coerceAtMost(player.duration - 2))
          handleForwardAnalyticAction("forward", player as BBForwardingPlayer)
        }
        else -> {
          Log.w(tag, "bad fast forward action")
        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "forward",
        ctx.getString(R.string.forward_text),
        R.drawable.icon_44_forward
      ).build()
    }

  }



  val skipNext = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "next" -> {
          // With no next item the action pauses instead of seeking, so pressing next on the last
          // item stops playback.
          if (player.hasNextMediaItem()) {
            // Seeks to position 0 of the next item in the queue.
            player.seekTo(player.nextMediaItemIndex, 0)
            handleForwardAnalyticAction("next", player as BBForwardingPlayer)
          } else {
            Log.w(tag, "at the end of the queue")
            player.pause()
          }

        }
        else -> {
          Log.w(tag, "bad fast forward action")
        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "next",
        ctx.getString(R.string.skip_next_text),
        if (player.hasNextMediaItem()) R.drawable.skip_next else android.R.color.transparent
      ).build()
    }

  }

  val skipPrevious = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "previous" -> {
          // Mirrors skipNext. On the first item it pauses, and it logs through the non-completion
          // analytics path.
          if (player.hasPreviousMediaItem()) {
            player.seekTo(player.previousMediaItemIndex, 0)
            handleOtherAnalyticAction("previous", player as BBForwardingPlayer)
          } else {
            Log.w(tag, "at the start of the queue, no previous items")
            player.pause()
          }

        }
        else -> {
          Log.w(tag, "bad fast forward action")
        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "previous",
        ctx.getString(R.string.skip_prev_text),
        if (player.hasPreviousMediaItem()) R.drawable.skip_previous else android.R.color.transparent
      ).build()
    }

  }

  val addFavorite: MediaSessionConnector.CustomActionProvider = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "add_favorite" -> {
          // Nothing is launched when there is no current item or it has no media id, but the log
          // line below still runs.
          player.currentMediaItem?.mediaId?.let {
            // The use case runs on the IO dispatcher. The listener is then called on Main, since
            // it is expected to refresh the session's custom actions.
            scope?.launch(Dispatchers.IO) {
              setMediaItemFavoriteStatusUseCase.invoke(it, true)
              withContext(Dispatchers.Main) {
                notifyCustomActionUpdated()
              }
            }
          }
          logd("custom add favorite action")
        }
        else -> {

        }
      }
    }

    // Built with the unchecked heart because it offers to add; removeFavorite builds the checked
    // one.
    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "add_favorite",
        ctx.getString(R.string.add_fav_text),
        R.drawable.ic_favorite_unchecked
      ).build()
    }

  }

  val removeFavorite: MediaSessionConnector.CustomActionProvider = object: MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
      when (action) {
        "remove_favorite" -> {
          player.currentMediaItem?.mediaId?.let {
            // Same flow as addFavorite, with the favorite status set to false.
            scope?.launch(Dispatchers.IO) {

              setMediaItemFavoriteStatusUseCase.invoke(it, false)
              withContext(Dispatchers.Main) {
                notifyCustomActionUpdated()
              }
            }
          }
          logd("custom remove favorite action")
          // Runs at once, before the launched update has finished, and the listener runs a second
          // time after the update.
          notifyCustomActionUpdated()
        }
        else -> {

        }
      }
    }

    override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
      return PlaybackStateCompat.CustomAction.Builder(
        "remove_favorite",
        ctx.getString(R.string.remove_fav_text),
        R.drawable.ic_favorite_checked
      ).build()
    }

  }

}
