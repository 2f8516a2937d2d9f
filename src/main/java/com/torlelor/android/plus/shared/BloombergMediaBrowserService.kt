/*
 * Runs a media browser service that offers a browsable menu to media clients and plays the chosen
 * items through an ExoPlayer wrapped in BBForwardingPlayer, which MediaSessionConnector links to a
 * MediaSessionCompat. Browse requests pass through onLoadChildren into menuMap. Play requests
 * reach BBPlaybackPrep, which looks up the id in menuMap, builds either a multi-item queue or a
 * single item, and starts playback once a network check passes. BBPlayerEventListener samples and
 * saves progress while playing, switches the notification and the allowed actions, and records
 * network errors so that notifyNetworkIsBack can prepare the player again. onCreate must run
 * before anything else because it assigns the lateinit player, session, connector and notification
 * manager; onDestroy releases them and cancels serviceJob.
 */
package com.torlelor.android.plus.shared

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media.utils.MediaConstants
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.data.network.ApiService
import com.torlelor.android.plus.shared.di.serviceModule
import com.torlelor.android.plus.shared.domain.usecase.GetLastPlayedItemUseCase
import com.torlelor.android.plus.shared.domain.usecase.SaveItemProgressUseCase
import com.torlelor.android.plus.shared.player.BBAnalytics
import com.torlelor.android.plus.shared.player.BBForwardingPlayer
import com.torlelor.android.plus.shared.player.BBNotificationManager
import com.torlelor.android.plus.shared.player.BBPlaybackActions
import com.torlelor.android.plus.shared.player.RadioSelectionPreferences
import com.torlelor.android.plus.shared.player.checkState
import com.torlelor.android.plus.shared.utils.ErrorUtility
import com.torlelor.android.plus.shared.utils.TABS_NAME
import com.torlelor.android.plus.shared.utils.THIRTY_SECONDS_IN_MILLIS
import com.torlelor.android.plus.shared.utils.isAutomotive
import com.torlelor.android.plus.shared.utils.isNetworkAvailable
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import com.torlelor.android.plus.shared.utils.logd
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * Registers itself as a preference listener on the radio selection preferences in onCreate and
 * unregisters in onDestroy.
 */
class BloombergMediaBrowserService :
  MediaBrowserServiceCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Set to true once startForeground has run from the notification listener and cleared when the
   * notification is cancelled, so later ongoing notification posts do not start the foreground
   * service again.
   */
  private var isForegroundService = false
  private val tag: String = this::class.java.simpleName
  private val getLastPlayedItemUseCase by inject<GetLastPlayedItemUseCase>()
  private val saveItemProgressUseCase by inject<SaveItemProgressUseCase>()
  private lateinit var notificationManager: BBNotificationManager
  private lateinit var analyticsUtility: BBAnalytics
  private lateinit var playbackActions: BBPlaybackActions
  private lateinit var exoPlayer: BBForwardingPlayer
  private lateinit var mediaSession: MediaSessionCompat
  private lateinit var mediaSessionConnector: MediaSessionConnector
  private val playerListener = BBPlayerEventListener()
  /**
   * Both scopes share this parent, so cancelling it in onDestroy stops their coroutines. Being a
   * SupervisorJob, a failing child does not cancel its siblings.
   */
  private val serviceJob = SupervisorJob()
  private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
  /**
   * Runs on Main because the player is built on the main thread in onCreate, and ExoPlayer must be
   * used from the thread it belongs to.
   */
  private var playerScope = CoroutineScope(Dispatchers.Main + serviceJob)

  /**
   * Becomes true after a network failure, either in onPlayerError or in a failed check in
   * onLoadChildren. While it is true, later network errors only add their media id to
   * errorHandler. notifyNetworkIsBack clears it.
   */
  private var stateReset = false
  /**
   * Lazy because mediaSessionConnector is lateinit and is only assigned in onCreate, so the first
   * access must come after that.
   */
  private val errorHandler: ErrorUtility by lazy {
    ErrorUtility(mediaSessionConnector, playerScope)
  }
  /**
   * Lazy because baseContext is only attached after the service is constructed.
   */
  private val radioSelectionPreferences: RadioSelectionPreferences by lazy {
    RadioSelectionPreferences(baseContext)
  }

  /**
   * Items that back the player's current media items, in the same order, so a player window index
   * selects its entry. BBQueueNavigator.getMediaDescription reads it.
   */
  private var metadataPlayList: List<MetadataFields>? = null
  /**
   * Updated whenever onLoadChildren receives a tab id, and passed to menuMap.loadChildren.
   */
  private var selectedTab: String = "Radio"

  /**
   * Rebuilds the radio part of the menu and tells subscribed clients that the "Radio" node
   * changed, so they request it again through onLoadChildren.
   */
  override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    menuMap.radioPreferenceChange()
    notifyChildrenChanged("Radio")
    Log.d(tag, "updated Radio selection preference ${preferences?.getString(key, "null")}")
  }

  private val menuMap: MenuMap by lazy {
    MenuMap(
      baseContext,
      serviceScope,
      radioSelectionPreferences
    )
  }

  /**
   * Passed to menuMap.loadChildren so it can notify subscribers of a parent after loading
   * completes.
   */
  private val notifyCallback = { parent: String ->
    notifyChildrenChanged(parent)
  }
  
  /**
   * Passed to isNetworkAvailable as a callback. It clears stateReset, refreshes the given node
   * and, if an item was already chosen, prepares the player again on Main through playerScope.
   */
  private val notifyNetworkIsBack: (String) -> Unit = { parent: String ->
    if (stateReset) {
      stateReset = false
    }
    Log.e(tag, "notify changed $parent")
    notifyChildrenChanged(parent)
    playerScope.async {
      if (exoPlayer.currentMediaMeta != null) {
        exoPlayer.prepare()
      }
    }
  }

  private val attributes =
    AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .setUsage(C.USAGE_MEDIA)
      .build()

  /**
   * Handles prepare and play requests coming from the session. Playback starts only through
   * onPrepareFromMediaId and onPrepare, which routes into it.
   */
  inner class BBPlaybackPrep : MediaSessionConnector.PlaybackPreparer {
    override fun getSupportedPrepareActions(): Long {
      return PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }

    // Returning false tells the connector that the custom command was not handled here.
    override fun onCommand(
      player: Player,
      command: String,
      extras: Bundle?,
      cb: ResultReceiver?
    ): Boolean {

      return false
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
      Log.d(tag, "PREP play from URI not supported! onPrepareFromMediaId $uri")
    }

    // Resolves mediaId first as a parent key in menuMap and uses its first child, then as an item
    // id. Example: "LAST_PLAYED" maps to the one-item list that onPrepare stored, so that item is
    // chosen.
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
      Log.d(tag, "onPrepareMediaFromId(id=$mediaId)")
      val parentMetaList = menuMap[mediaId]
      val metadata = parentMetaList?.firstOrNull() ?: menuMap.getMediaIdMetadata(mediaId)
      Log.d(tag, "onPrepareMediaFromId -> title:${metadata?.titleData}")
      if (metadata != null) {
        exoPlayer.currentMediaMeta = metadata
        // Stops current playback before the media items are replaced below.
        if (exoPlayer.isPlaying) {
          exoPlayer.stop()
        }
        // Siblings of the chosen item. A queue is built only when there are two or more and every
        // one is playable. Example: three playable episodes with the second chosen gives songIndex
        // 1 and a seek to index 1.
        val theListFromParent = menuMap[metadata.parentKeyData]
        if (theListFromParent != null) {
          // flag 2 marks audio media that can be queued as a playlist
          if (theListFromParent.size > 1 && theListFromParent.all { it.flagData == MediaBrowserCompat.MediaItem.FLAG_PLAYABLE }) {
            metadataPlayList = theListFromParent
            Log.d(tag, "PREP made playlist ${theListFromParent.size}")
            // A stored copy (progress, LAST_PLAYED id) differs from the listed one but shares its URL.
            val songIndex = theListFromParent.indexOfFirst { it.mediaUrlData == metadata.mediaUrlData }
            // Clears the old items first so the new list fully replaces them.
            exoPlayer.clearMediaItems()
            exoPlayer.setMediaItems(theListFromParent.map { it.toExoMediaItem() }, true)
            // setMediaItems(..., true) already starts at index 0. A result of -1 (item not in the
            // list) skips the seek.
            if (songIndex > 0) {
              exoPlayer.seekTo(songIndex, 0)
            }
            // The queue is published only when a category title exists. Otherwise
            // getSingleMediaPlaylist replaces the list just set on the player with the chosen item
            // alone. Queue item ids equal list indices.
            val playlistTitle = metadata.showEpisodeCategoryData
            if (playlistTitle != null) {
              mediaSession.setQueueTitle(metadata.showEpisodeCategoryData)
              val queue = theListFromParent.mapIndexed { index, data ->
                MediaSessionCompat.QueueItem(data.toDescription(), index.toLong())
              }
              mediaSession.setQueue(queue)
            } else {
              getSingleMediaPlaylist(metadata)
            }
          } else {
            Log.d(tag, "PREP is playing pinned item ${metadata.titleData}")
            getSingleMediaPlaylist(metadata)
          }
        } else {
          getSingleMediaPlaylist(metadata)
        }

        // Playback is gated on the network check. When it fails, the items stay set but are not
        // prepared, and the callback can prepare them later. seekTo(long) applies to the current
        // item, which by now is the chosen one.
        if (baseContext.isNetworkAvailable(errorHandler, metadata.mediaIdData, notifyNetworkIsBack)
        ) {
          exoPlayer.seekTo(metadata.startPosition)
          exoPlayer.prepare()
          exoPlayer.play()
        } else {
          Log.e(tag, "playback error, won't call exoPlayer.play without any network")
        }
      } else {
        Log.w(tag, "PREP Media not found for $mediaId")
        // A prefixed id is retried with the first 15 characters, the length of the prefix,
        // removed. Example: "error_media_id_abc" becomes "abc".
        if (mediaId.contains("error_media_id_")) {
          onPrepareFromMediaId(mediaId.substring(15), playWhenReady, extras)
        }
      }
    }

    // Clears the session queue and title so clients show no stale queue. metadataPlayList becomes
    // the children of meta's id when meta is a parent, otherwise meta alone. Only meta is set on
    // the player.
    private fun getSingleMediaPlaylist(meta: MetadataFields) {
      mediaSession.setQueue(null)
      mediaSession.setQueueTitle(null)
      exoPlayer.clearMediaItems()
      val parentMeta = menuMap[meta.mediaIdData]
      if (parentMeta != null) {
        metadataPlayList = parentMeta
      } else {
        metadataPlayList = listOf(meta)
      }
      exoPlayer.setMediaItem(meta.toExoMediaItem())
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
      if (extras != null) {
        for (key in extras.keySet()) {
          Log.d(tag, "PREP Search bundle $key")
          Log.d(tag, "PREP Search bundle ${extras.get(key)}")
        }
      }
    }

    // Loads the last played item on IO and stores it under "LAST_PLAYED" in menuMap. It then
    // switches to Main, because onPrepareFromMediaId touches the player and the session. If no
    // item is stored, nothing happens.
    override fun onPrepare(playWhenReady: Boolean) {
      serviceScope.launch {
        val lastItem = getLastPlayedItemUseCase()
        Log.i(
          tag,
          "onPrepare (lastPlayedItem = ${lastItem?.titleData}, progress=${lastItem?.startPosition})"
        )
        if (lastItem == null) return@launch
        menuMap.setLastPlayedItem(listOf(lastItem))
        withContext(Dispatchers.Main) {
          onPrepareFromMediaId("LAST_PLAYED", playWhenReady, null)
        }
      }
    }
  }

  inner class BBPlayerEventListener : Player.Listener {

    /**
     * Started when playback begins and after an automatic transition while playing. Cancelled on
     * pause and on every transition, and cancelling it saves progress through its completion
     * handler.
     */
    private var mediaProgressJob: Job? = null

    /**
     * Samples the position and its item once a second and saves them when the job ends, so the
     * stored progress can trail the real position by up to 1 s. The save runs in its own IO scope,
     * so it still runs after serviceJob is cancelled in onDestroy.
     */
    private fun CoroutineScope.initProgressJob(player: BBForwardingPlayer): Job {
      // Shared by the sampling loop and the save function. The save uses whichever values were
      // sampled last.
      var progress = 0L
      var item: MetadataFields? = null

      fun saveLastItemAndUpdateProgress() {
        CoroutineScope(Dispatchers.IO).launch {
          logd("attempting to save last played item (title=${item?.titleData}, progress=${progress})")

          // Nothing is saved if the job ended before its first sample, because item is still null
          // then.
          item?.let {
            saveItemProgressUseCase(it, progress)
          }
        }
      }

      return launch(block = {
        while (isActive) {
          progress = player.currentPosition
          item = player.currentMediaMeta
          delay(1.seconds)
        }
      }).apply {
        // Runs on cancellation and on failure alike, so progress is saved whenever sampling stops.
        invokeOnCompletion {
          logd("Progress Job canceled", it)
          saveLastItemAndUpdateProgress()
        }
      }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      super.onIsPlayingChanged(isPlaying)
      logd("[onIsPlayingChanged] isPlaying:$isPlaying")
      // A new job samples the player from playerScope on Main.
      if (isPlaying) {
        mediaProgressJob = playerScope.initProgressJob(this@BloombergMediaBrowserService.exoPlayer)
      } else {
        mediaProgressJob?.cancel()
      }
    }

    /**
     * Buffering and ready show the notification and choose the enabled actions. Live items on
     * automotive get stop, pause and play. Other live items get stop, play, seeking, repeat,
     * shuffle and speed. On-demand items get the full set, including pause and play-pause.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
      super.onPlaybackStateChanged(playbackState)
      Log.d(tag, "Player listener onPlaybackStateChanged ${playbackState.checkState()}")
      when (playbackState) {
        Player.STATE_READY, Player.STATE_BUFFERING -> {
          notificationManager.showNotification()
          Log.d(tag, "show notification in listener, new metadata")
          if (exoPlayer.isCurrentMediaItemLive) {
            if (isAutomotive) {
              mediaSessionConnector.setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_STOP
                  .or(PlaybackStateCompat.ACTION_PAUSE)
                  .or(PlaybackStateCompat.ACTION_PLAY)
              )
            } else {
              mediaSessionConnector.setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_STOP
                  .or(PlaybackStateCompat.ACTION_PLAY)
                  .or(PlaybackStateCompat.ACTION_REWIND)
                  .or(PlaybackStateCompat.ACTION_FAST_FORWARD)
                  .or(PlaybackStateCompat.ACTION_SEEK_TO)
                  .or(PlaybackStateCompat.ACTION_SET_REPEAT_MODE)
                  .or(PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE)
                  .or(PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED)
              )
            }
          } else {
            mediaSessionConnector.setEnabledPlaybackActions(
              PlaybackStateCompat.ACTION_STOP
                .or(PlaybackStateCompat.ACTION_PAUSE)
                .or(PlaybackStateCompat.ACTION_PLAY)
                .or(PlaybackStateCompat.ACTION_REWIND)
                .or(PlaybackStateCompat.ACTION_FAST_FORWARD)
                .or(PlaybackStateCompat.ACTION_SEEK_TO)
                .or(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .or(PlaybackStateCompat.ACTION_SET_REPEAT_MODE)
                .or(PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE)
                .or(PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED)
            )
          }
        }

        else -> {
          // Other states hide the notification. The completion analytic is sent here only for a
          // single non-live item that ended; for multi-item lists it is sent in
          // onMediaItemTransition.
          if (exoPlayer.mediaItemCount == 1) {
            if (!exoPlayer.isCurrentMediaItemLive && playbackState == Player.STATE_ENDED) {
              exoPlayer.sendCompletionAnalytic()
            }
          }
          notificationManager.hideNotification()
          Log.d(tag, "ending or paused state")
        }
      }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, @Player.MediaItemTransitionReason reason: Int) {
      // Cancelling first saves progress for the item that was playing, because sampling stopped
      // before currentMediaMeta changes below.
      mediaProgressJob?.cancel()
      super.onMediaItemTransition(mediaItem, reason)
      mediaItem ?: return
      if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
        // currentMediaMeta still describes the previous item at this point. A completion is sent
        // when that item has a category and its id differs from the new item's id.
        if (exoPlayer.currentMediaMeta?.showEpisodeCategoryData.isNotNullOrEmpty()) {
          if (exoPlayer.currentMediaMeta?.mediaIdData != mediaItem.mediaId) {
            exoPlayer.sendCompletionAnalytic()
          }
        }
        // Restarts sampling for the new item, since the cancel above stopped it.
        if (exoPlayer.isPlaying) {
          mediaProgressJob = playerScope.initProgressJob(this@BloombergMediaBrowserService.exoPlayer)
        }
      } else {
        Log.d(tag, "playback did not complete")
      }
      logd("[onMediaItemTransition] Item: $mediaItem")
      val localConfiguration = mediaItem.localConfiguration
      if (localConfiguration != null) {
        // This local tag shadows the class field, which is why the log below names the outer
        // instance explicitly.
        val tag = localConfiguration.tag
        // currentMediaMeta becomes the item's tag, or null if the tag is not a MetadataFields.
        exoPlayer.currentMediaMeta = tag as? MetadataFields
        Log.d(
          this@BloombergMediaBrowserService.tag,
          "Tracks Changed, now playing ${(tag as? MetadataFields)?.titleData}}"
        )
      } else {
        Log.w(this@BloombergMediaBrowserService.tag, "tracks changed, media item is null or not found")
      }
    }

    /**
     * The four network error codes stop the analytics loop, show a network error on the session
     * and return early, skipping super and the final check. The first such error sets stateReset
     * and starts a network check with notifyNetworkIsBack. Later ones only record the media id.
     * Other codes are logged and fall through.
     */
    override fun onPlayerError(error: PlaybackException) {
      exoPlayer.currentMediaMeta?.let { metadata ->
        when (error.errorCode) {
          PlaybackException.ERROR_CODE_REMOTE_ERROR,
          PlaybackException.ERROR_CODE_TIMEOUT,
          PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
          PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
            exoPlayer.cancelSessionAnalyticsLoop()
            mediaSessionConnector.setCustomErrorMessage(getString(R.string.network_error))
            if (stateReset) {
              errorHandler.addNodeToList(metadata.mediaIdData)
            } else {
              stateReset = true
              baseContext.isNetworkAvailable(
                errorHandler,
                metadata.mediaIdData,
                notifyNetworkIsBack
              )
            }
            return
          }

          else -> {
            Log.e(
              tag,
              "playback error ${error.errorCodeName} on ${metadata.titleData}"
            )
          }
        }
      }
      super.onPlayerError(error)
      // Also reached when no item is current, because the let block is skipped then.
      if (!exoPlayer.isPlaying) {
        exoPlayer.cancelSessionAnalyticsLoop()
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Koin is started only when no global context exists yet. The inject delegates resolve on
    // first access, so this must run before the use cases are used.
    if (GlobalContext.getOrNull() == null) {
      startKoin {
        androidContext(this@BloombergMediaBrowserService)
        modules(serviceModule)
      }
    }
    analyticsUtility = BBAnalytics(applicationContext)
    playbackActions = BBPlaybackActions(applicationContext)

    ApiService.initWithCache(applicationContext)
    radioSelectionPreferences.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    val internalPlayer =
      ExoPlayer.Builder(this)
        .setSeekBackIncrementMs(THIRTY_SECONDS_IN_MILLIS)
        .setSeekForwardIncrementMs(THIRTY_SECONDS_IN_MILLIS)
        .build()

    // Passing true lets the player manage audio focus itself.
    internalPlayer.setAudioAttributes(attributes, true)
    // Pauses playback when audio output becomes noisy, for example when headphones are unplugged.
    internalPlayer.setHandleAudioBecomingNoisy(true)
    internalPlayer.addListener(playerListener)

    exoPlayer =
      BBForwardingPlayer(
        internalPlayer,
        serviceScope,
        playerScope,
        radioSelectionPreferences,
        isAutomotive,
      )

    // Tells controllers not to reserve slots for skip previous and skip next, so those slots can
    // hold other actions.
    val sessionExtras = Bundle()
    sessionExtras.putBoolean(
      "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS",
      false
    )
    sessionExtras.putBoolean(
      "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT",
      false
    )
    mediaSession =
      MediaSessionCompat(this, tag).apply {
        isActive = true
        setExtras(sessionExtras)
      }
    // The default provider reads metadata through a controller bound to this session's own token.
    val mediaController = MediaControllerCompat(this, mediaSession.sessionToken)
    val provider = MediaSessionConnector.DefaultMediaMetadataProvider(mediaController, null)

    mediaSessionConnector =
      MediaSessionConnector(mediaSession).apply {
        setPlayer(exoPlayer)
        // Handles only next and previous, and only on key up. Both keys are consumed on down and
        // up even when no skip happens. Other keys return false and get the connector's default
        // handling.
        setMediaButtonEventHandler { player, intent ->
          val event: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
          when (event?.keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
              if (event.action == KeyEvent.ACTION_UP) {
                if (!player.isCurrentMediaItemLive) {
                  // Next requires a non-live item and an index below the last. Example: with three
                  // items at index 2, next is ignored.
                  if ((player.currentTimeline.windowCount > 1 &&
                        player.currentMediaItemIndex < player.mediaItemCount - 1)
                  ) {
                    playbackActions.skipNext.onCustomAction(player, "next", null)
                  }
                }
              }
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
              if (event.action == KeyEvent.ACTION_UP) {
                if (!player.isCurrentMediaItemLive) {
                  if (player.currentMediaItemIndex != 0) {
                    playbackActions.skipPrevious.onCustomAction(
                      player,
                      "previous",
                      null
                    )
                  }
                }
              }
            }
            else -> return@setMediaButtonEventHandler false
          }

          true // consume the event!
        }
        setQueueNavigator(BBQueueNavigator(mediaSession))
        setPlaybackPreparer(BBPlaybackPrep())
        // Avoids publishing metadata to the session again when it has not changed.
        setMetadataDeduplicationEnabled(true)
        // When the album art URI is null or empty, the display icon URI is copied into it;
        // otherwise the metadata is passed through unchanged.
        setMediaMetadataProvider { player ->
          val currentMetadata = provider.getMetadata(player)
          val uriString = currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
          if (uriString.isNullOrEmpty()) {
            MediaMetadataCompat.Builder(currentMetadata)
              .putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
              )
              .build()
          } else {
            currentMetadata
          }
        }
      }
    // Publishes the session token; browser clients connect through it.
    sessionToken = mediaSession.sessionToken

    notificationManager =
      BBNotificationManager(
        serviceScope,
        applicationContext,
        exoPlayer,
        mediaSessionConnector,
        BBPlayerNotificationListener(),
      )
  }

  /**
   * Releases the session, then the player, then cancels both scopes. A pending progress save still
   * runs in its own scope.
   */
  override fun onDestroy() {
    analyticsUtility.logConnectionEvent(false)
    mediaSession.run {
      isActive = false
      release()
    }
    exoPlayer.removeListener(playerListener)
    exoPlayer.release()
    serviceJob.cancel()
    Log.i(tag, "cancel all coroutines")
    radioSelectionPreferences.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Forwards media button intents from MediaButtonReceiver to the session.
    MediaButtonReceiver.handleIntent(mediaSession, intent)
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * Every client gets the root "/". Later puts overwrite earlier ones with the same key, so both
   * browsable and playable items end up with the list item style. Search is declared as
   * unsupported.
   */
  override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
    Log.v(tag, "GetRoot $clientPackageName")
    return BrowserRoot(
      "/",
      Bundle().apply {
        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_GRID_ITEM)
        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
        putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
        putBoolean("android.media.browse.SEARCH_SUPPORTED", false)
      }
    )
  }

  override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
    Log.i(tag, "onLoadChildren(parentId=$parentId)")
    // Tab ids are recorded so that later loads pass the current tab to menuMap.
    if (TABS_NAME.contains(parentId)) {
      selectedTab = parentId
    }
    // Cached non-tab nodes are served directly. "RECENTLY_PLAYED" and "FAVORITES" are always
    // reloaded asynchronously; other nodes are sent synchronously from the cache.
    if (!menuMap[parentId].isNullOrEmpty() && !TABS_NAME.contains(parentId)) {
      if (parentId == "RECENTLY_PLAYED" || parentId == "FAVORITES") {
        result.detach()
        menuMap.loadChildren(parentId, result, notifyCallback, selectedTab)
      } else {
        val res: MutableList<MediaBrowserCompat.MediaItem>? =
          menuMap[parentId]?.map { it.toMediaItem() }?.toMutableList()
        result.sendResult(res)
        Log.d(tag, "Service got results? ${res?.size}")
      }
      return
    }

    // Nodes other than the root need the network. When offline, null is sent, a network error is
    // shown and stateReset is set; the callback refreshes the node once the network returns.
    if (parentId != "/") {
      if (!baseContext.isNetworkAvailable(errorHandler, parentId, notifyNetworkIsBack)) {
        result.sendResult(null)
        mediaSessionConnector.setCustomErrorMessage(getString(R.string.network_error))
        stateReset = true
        return
      }
    }

    if (parentId.contains("error_media_id_")) {
      result.sendResult(null)
      Log.w(tag, "error result selected $parentId")
      return
    }

    // detach so we can send the result later, if needed
    result.detach()
    Log.d(tag, "DETACH -> menuMap[parentId].isNullOrEmpty() || parentId in TABS_NAME")
    // Send back the results
    menuMap.loadChildren(parentId, result, notifyCallback, selectedTab)
    Log.v(tag, "delayed sending results, no children $parentId")
  }

  /**
   * Moves the service to the foreground while an ongoing notification is posted and stops the
   * service when the notification goes away.
   */
  private inner class BBPlayerNotificationListener : PlayerNotificationManager.NotificationListener {
    @SuppressLint("InlinedApi")
    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
      val serviceIntent = Intent(applicationContext, this@BloombergMediaBrowserService::class.java)
      if (ongoing && !isForegroundService) {
        // startForegroundService must be followed by startForeground. On Q and later, the media
        // playback type is passed as well.
        ContextCompat.startForegroundService(
          applicationContext,
          serviceIntent
        )
        Log.i(tag, "START FOREGROUND")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
          )
        }
        else {
          startForeground(notificationId, notification)
        }
        isForegroundService = true
      }
    }

    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
      // Removes the notification along with the foreground state, then stops the service.
      stopForeground(STOP_FOREGROUND_REMOVE)
      isForegroundService = false
      stopSelf()
      Log.i(tag, "STOP FOREGROUND")
    }
  }

  /**
   * Supplies skip-to-queue-item support and per-window descriptions for the session queue.
   */
  private inner class BBQueueNavigator(mediaSession: MediaSessionCompat) :
    TimelineQueueNavigator(
      mediaSession
    ) {

    override fun getSupportedQueueNavigatorActions(player: Player): Long {
      // Live items allow no queue navigation.
      return if (player.isCurrentMediaItemLive) {
        0L
      } else {
        PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
      }
    }

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
      // The description falls back to the current item, or to an empty description, when the item
      // is live, metadataPlayList is null, or the window index is past the list. Example: a list
      // of size 2 asked for index 2 gets the current item.
      if (exoPlayer.isCurrentMediaItemLive) return exoPlayer.currentMediaMeta?.toDescription()
        ?: MediaDescriptionCompat.Builder().build()
      val metadata =
        metadataPlayList?.let {
          if (windowIndex >= it.size) return exoPlayer.currentMediaMeta?.toDescription()
            ?: MediaDescriptionCompat.Builder().build()
          it[windowIndex]
        }
          ?: return exoPlayer.currentMediaMeta?.toDescription() ?: MediaDescriptionCompat.Builder()
            .build()
      // Only the current window gets a subtitle. News items use their category, prefixed with
      // "News —" unless their parent is "News"; other items use playbackShowTiming.
      return if (windowIndex != player.currentMediaItemIndex) {
        metadata.toDescription()
      } else {
        if (metadata.tabNameData == "News") {
          if (metadata.parentKeyData == "News") {
            metadata.toDescription(metadata.showEpisodeCategoryData)
          } else {
            metadata.toDescription("News \u2014 ${metadata.showEpisodeCategoryData}")
          }
        } else {
          metadata.toDescription(metadata.playbackShowTiming())
        }
      }
    }
  }
}
