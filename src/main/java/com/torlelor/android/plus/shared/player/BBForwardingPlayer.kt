/*
 * Wraps an ExoPlayer Player so that the offered commands, the reported position and the pause/stop
 * behaviour depend on whether the current item is live, and reports playback events to
 * BBAnalytics. Setting currentMediaMeta drives everything else. Recorded media with a new id
 * starts a ten-percent completion check. Other values start or join a chain of serviceScope
 * coroutines that fetch the radio schedule, rewrite currentMediaMeta and reschedule themselves.
 * Three Job fields hold the radio refresh chain, the square-image polling chain and the
 * five-minute session loop. Stopping a live item cancels all three, and new recorded media cancels
 * the first two.
 */
package com.torlelor.android.plus.shared.player

import android.net.Uri
import android.util.Log

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.data.network.NetworkDataRepository
import com.torlelor.android.plus.shared.utils.FIVE_MINS_IN_MILLIS
import com.torlelor.android.plus.shared.utils.LIVE_RADIO_NOW_PLAYING_FEED_REFRESH_INTERVAL
import com.torlelor.android.plus.shared.utils.RadioRegion
import com.torlelor.android.plus.shared.utils.THIRTY_SECONDS_IN_MILLIS
import com.torlelor.android.plus.shared.utils.getEnumFromName
import com.torlelor.android.plus.shared.utils.getEnumFromRegion
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * A player controller to add Bloomberg specific player functionality
 *
 * @param player The player being controlled
 * @param serviceScope A coroutine scope tied to the lifecycle of the app service
 * @param playerScope A coroutine scope used to check the player state
 * @param radioStationPreferences the custom shared preferences for selecting the user desired Radio region
 * @param isPlayerForAutomotive indicates if the player is managed by the Android auto integration
 *
 */
class BBForwardingPlayer(
    internal val player: Player,
    private val serviceScope: CoroutineScope,
    private val playerScope: CoroutineScope,
    private val radioStationPreferences: RadioSelectionPreferences,
    private val isPlayerForAutomotive: Boolean,
) : ForwardingPlayer(player) {

    /**
     * Reads and writes hold the instance lock. A null value is ignored. A value with the same
     * media id and a non-negative duration is also ignored, so the field keeps its old value.
     * Every accepted value first resets pauseTimestamp, so the next play is not treated as a
     * resume.
     */
    @set:Synchronized
    @get:Synchronized
    var currentMediaMeta: MetadataFields? = null
        set(value) {
            Log.d(tag, "set currentMediaMeta (title = ${value?.titleData})")
            value?.run {
                if (durationData < 0L || isDifferentMedia(value)) {
                    pauseTimestamp = 0L
                    // Recorded media with a new id is stored at once and logged as play. A
                    // coroutine then stops radio refresh and square-image polling, logs a 0%
                    // completion and waits for the ten-percent mark. A negative duration, or a new
                    // id with duration 0 or 1, takes the radio path below.
                    if (durationData > 1L && isDifferentMedia(value)) {
                        field = value
                        BBAnalytics.logActionWithMetadata("play", 0L, value)
                        Log.d(tag, "set new currentMediaMeta value for recorded media")
                        serviceScope.launch {
                            coroutinePollingCallback?.cancel()
                            coroutineCallbackForRadio?.cancel()
                            coroutineCallbackForRadio = null
                            BBAnalytics.logCompletionWithMetadata(0, value)
                            sendTenPercent(mediaIdData, durationData)
                        }
                    } else {
                        // On the radio path the value becomes visible only when this coroutine
                        // runs. If a refresh chain is active the value is stored directly.
                        // Otherwise it goes to getMetadataForLiveRadio, which fetches the schedule
                        // and sets currentMediaMeta again through this setter.
                        serviceScope.launch {
                            if (coroutineCallbackForRadio?.isActive == true) {
                                Log.d(tag, "live radio coroutine is active")
                                // The comparison still sees the previous value, because the field
                                // is written only afterwards. A new id restarts square-image
                                // polling, whose first check waits one feed refresh interval and
                                // then uses whatever metadata is current.
                                if (isDifferentMedia(value)) {
                                    Log.d(tag, "Set live radio as currentMetadata")
                                    BBAnalytics.logActionWithMetadata("play", 0L, value)
                                    Log.d(tag, "calling callApiForSquareImage, new Media ID")
                                    coroutinePollingCallback?.cancel()
                                    coroutinePollingCallback = serviceScope.launch {
                                        delay(LIVE_RADIO_NOW_PLAYING_FEED_REFRESH_INTERVAL)
                                        val fields = currentMediaMeta ?: value
                                        callApiForSquareImage(fields)
                                    }
                                }
                                // Writing the backing field skips the setter, so no further
                                // coroutine is launched for this value.
                                field = value
                            } else {
                                getMetadataForLiveRadio(value)
                                Log.d(tag, "calling getMetadataForLiveRadio, then set value")
                            }
                        }
                    }
                }
            }
        }

    /**
     * Manage Pause Stop Analytics by timing resume events
     */
    private var pauseTimestamp = 0L
    internal val tag: String = javaClass.simpleName

    /**
     * Five-minute session loop started by play and restarted by itself while playback continues.
     */
    private var coroutineForSessionDuration: Job? = null

    /**
     * Radio refresh chain from getMetadataForLiveRadio. Its isActive state decides whether the
     * setter stores a live value directly or triggers a fetch.
     */
    private var coroutineCallbackForRadio: Job? = null
    /**
     * Square-image polling chain, started when a new id arrives while the radio chain is active.
     */
    private var coroutinePollingCallback: Job? = null

    /***
     * List of actions that differ from the player class default.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        // Live items offer stop but not play/pause or seeking inside the item, and recorded items
        // the reverse. Default-position, back and forward seeks are never offered, and queue
        // navigation only when checkForPinnedNoQueue holds.
        return when (command) {
            COMMAND_PLAY_PAUSE -> !player.isCurrentMediaItemLive
            COMMAND_STOP -> player.isCurrentMediaItemLive
            COMMAND_SEEK_TO_DEFAULT_POSITION -> false
            COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> !player.isCurrentMediaItemLive
            COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> checkForPinnedNoQueue()
            COMMAND_SEEK_TO_PREVIOUS -> checkForPinnedNoQueue()
            COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> checkForPinnedNoQueue()
            COMMAND_SEEK_TO_NEXT -> checkForPinnedNoQueue()
            COMMAND_SEEK_BACK -> false
            COMMAND_SEEK_FORWARD -> false
            else -> super.isCommandAvailable(command)
        }
    }

    /**
     * The complex cousin of [isCommandAvailable], available commands are specifically constructed
     * given any details about the media or dynamic changes to queue
     */
    override fun getAvailableCommands(): Player.Commands {
        // Removes the commands isCommandAvailable rejects but never adds one the wrapped player
        // lacks. Example: a recorded item alone in the queue keeps play/pause and in-item seek but
        // loses stop and all four navigation commands.
        val filteredCommands = super.getAvailableCommands().buildUpon()
            .remove(COMMAND_SEEK_TO_DEFAULT_POSITION)
            .remove(COMMAND_SEEK_FORWARD)
            .remove(COMMAND_SEEK_BACK)
        if (!checkForPinnedNoQueue()) {
            filteredCommands
                .remove(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .remove(COMMAND_SEEK_TO_PREVIOUS)
                .remove(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .remove(COMMAND_SEEK_TO_NEXT)
        }
        if (!player.isCurrentMediaItemLive) {
            filteredCommands
                .remove(COMMAND_STOP)
        } else {
            filteredCommands
                .remove(COMMAND_PLAY_PAUSE)
                .remove(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
        }
        return filteredCommands.build()
    }

    override fun play() {
        Log.d(tag, "BBForwardingPlayer action play()")
        currentMediaMeta?.let {
            Log.d(tag, "Sending play analytic for new media ${it.titleData}")
            // Starts a loop only when none is running, so repeated play calls do not reset the
            // five-minute timer.
            if (coroutineForSessionDuration?.isActive != true) {
                setSessionAnalyticsLoop()
            }
            // The resume event carries the position from the overridden getCurrentPosition.
            if (resumeCheck()) {
                BBAnalytics.logActionWithMetadata("resume", currentPosition, it)
            }
        } ?: Log.w(tag, "data for play is missing")
        // The schedule is fetched again in the background, and super.play does not wait for it.
        if (isCurrentMediaItemLive && isPlayerForAutomotive) {
            prepareMediaItemForAutomotiveLivestream()
        }
        super.play()
    }

    /**
     * Refresh the live radio details of the current media item so they are up to date when play begins.
     */
    private fun prepareMediaItemForAutomotiveLivestream() {
        serviceScope.launch {
            // Metadata is read when the coroutine runs, so nothing happens if it was cleared in
            // between.
            val currentMediaMeta = currentMediaMeta ?: return@launch
            getMetadataForLiveRadio(currentMediaMeta)
        }
    }

    override fun pause() {
        Log.d(tag, "BBForwardingPlayer action pause()")
        super.pause()
        // The position is read after pausing. abs keeps the stored value non-negative even if the
        // live-window offset yields a negative position, since resumeCheck only acts on values
        // above zero.
        pauseTimestamp = abs(currentPosition)
        trackPauseStop(true)
    }

    override fun stop() {
        Log.d(tag, "BBForwardingPlayer action stop()")
        if (isCurrentMediaItemLive && isPlayerForAutomotive) {
            // Live stations on the automotive player are paused instead of stopped.
            pause()
        } else {
            // The position logged with the stop event is read after the wrapped player has
            // stopped.
            super.stop()
            pauseTimestamp = 0L
            trackPauseStop(false)
            // Only live items cancel the background jobs here. For recorded media the session loop
            // runs on until it finds nothing playing.
            if (isCurrentMediaItemLive) {
                Log.w(tag, "cancel all radio callbacks and leave now playing window")
                coroutinePollingCallback?.cancel()
                coroutineCallbackForRadio?.cancel()
                coroutineForSessionDuration?.cancel()
            }
        }
    }

    override fun setDeviceMuted(muted: Boolean) {
        super.setDeviceMuted(muted)
        if (muted) {
            // Only a change to muted is reported, with the wrapped player's raw playing state and
            // position.
            currentMediaMeta?.let { BBAnalytics.logMutedWithMetadata(player.isPlaying, player.currentPosition, it) }
                ?: Log.w(tag, "data for muted analytic is missing")
        }
    }

    override fun getCurrentPosition(): Long {
        // For live items, offset the player position by the period's position in the live window
        if (player.isCurrentMediaItemLive) {
            val window = Timeline.Window()
            val timeline = player.currentTimeline
            if (!timeline.isEmpty) {
                if (timeline.getWindow(player.currentMediaItemIndex, window).isLive) {
                    val period = Timeline.Period()
                    val positionOffsetUs = timeline.getPeriod(window.firstPeriodIndex, period).positionInWindowUs
                    // Converts the offset from microseconds to milliseconds. Example: a raw
                    // position of 5000 ms and positionInWindowUs of 2,000,000 give 5000 - 2000 =
                    // 3000 ms. An empty timeline or a window that is not live falls back to the
                    // default position.
                    return player.currentPosition - positionOffsetUs / 1000
                }
            }
        }
        return super.getCurrentPosition()
    }

    /**
     * True when the playing media is not live and more than one item is queued
     */
    private fun checkForPinnedNoQueue(): Boolean {
        // Example: a recorded item with mediaItemCount 1 gives false, hiding previous/next, and a
        // live item always gives false.
        return !player.isCurrentMediaItemLive && player.mediaItemCount > 1
    }

    /**
     * Evaluate scenarios where user has resumed play after a programmed event
     */
    private fun resumeCheck(): Boolean {
        // Only a positive pauseTimestamp can count, which is set by pause and cleared by stop and
        // by new media. With no metadata the result is false.
        if (pauseTimestamp > 0L) {
            currentMediaMeta?.run {
                // Media with zero or negative duration always counts as a resume.
                if (this == null || durationData.coerceAtLeast(0L) == 0L) {
                    return true
                }
                val currentPosition = player.currentPosition
                // Recorded media counts only if playback restarts within 10 ms after the pause
                // position. Example: paused at 12000, a position of 12005 gives true, while 12011
                // or 11990 gives false.
                return pauseTimestamp <= currentPosition && currentPosition <= pauseTimestamp + 10L
            }
        }
        return false
    }

    /**
     * Report Pause / Stop to the Analytics client
     */
    private fun trackPauseStop(isPause: Boolean) {
        // The position is captured before the metadata lookup, so the event records the moment of
        // the call.
        val positionCurrent = currentPosition
        currentMediaMeta?.let {
            BBAnalytics.logActionWithMetadata(if (isPause) "pause" else "stop", positionCurrent, it)
        } ?: Log.w(tag, "data for pause analytic is missing")
    }

    /**
     * Media whose duration is zero or negative sends no end event.
     */
    fun sendCompletionAnalytic() {
        currentMediaMeta?.run {
            if (durationData > 0L) {
                BBAnalytics.logActionWithMetadata("end", player.currentPosition, this)
            }
        }
    }

    /**
     * Check for contiguous listening to record a potential Completion event.
     * Call back if not
     */
    private suspend fun sendTenPercent(mediaId: String?, mediaDuration: Long) {
        // Example: a 600000 ms item waits 60000 ms, then needs to be playing at position 60000 or
        // beyond.
        val tenPercentTrack = mediaDuration / 10
        delay(tenPercentTrack)
        // No metadata ends the check silently, and a different media id ends it with a log.
        currentMediaMeta?.let { nowPlaying ->
            if (nowPlaying.mediaIdData != mediaId) {
                Log.d(tag, "Media playback changed, no completion analytic")
            } else {
                // Player state is read on the main dispatcher. A failed check waits another tenth
                // of the now-playing duration and tries again. This repeats until it passes, the
                // media changes or the metadata is cleared.
                withContext(Dispatchers.Main) {
                    if (player.isPlaying && currentPosition >= tenPercentTrack) {
                        Log.d(tag, "sending ten percent data ${BBAnalytics.logCompletionWithMetadata(10, nowPlaying)}")
                    } else {
                        recallCompletionCheck(mediaId, nowPlaying.durationData)
                    }
                }
            }
        }
    }

    /**
     * Launch another coroutine to check again for continuous listening before sending the ten percent
     * completion analytic.
     */
    private fun recallCompletionCheck(mediaId: String?, mediaDuration: Long) {
        // Launching a new coroutine lets the current check return instead of nesting the next wait
        // inside the main-dispatcher block.
        serviceScope.launch {
            sendTenPercent(mediaId, mediaDuration)
        }
    }

    /**
     * Call the API for the current Radio show to update the now playing [MetadataFields],
     * then schedule the next refresh
     */
    private fun getMetadataForLiveRadio(metadataFields: MetadataFields) {
        Log.i(tag, "API call to refresh radio data for ${metadataFields.parentKeyData}")
        val callbackDuration = THIRTY_SECONDS_IN_MILLIS
        // The RADIO_PLAY_LIVE and Radio keys use the saved region and default to NATIONAL when it
        // does not resolve. Any other key is looked up by name and may give null, which clears the
        // saved region below.
        val stationToCheck = when (metadataFields.parentKeyData) {
            "RADIO_PLAY_LIVE" -> getEnumFromRegion(radioStationPreferences.radioRegionParameter) ?: RadioRegion.NATIONAL
            "Radio" -> getEnumFromRegion(radioStationPreferences.radioRegionParameter) ?: RadioRegion.NATIONAL
            else -> getEnumFromName(metadataFields.parentKeyData)
        }
        // set saved radio station property value for the current station and play window
        radioStationPreferences.radioRegionParameter = stationToCheck?.regionParam.orEmpty()
        // The previous chain is cancelled from a separate coroutine, so this call never suspends
        // and the new chain may start before the old one finishes.
        if (coroutineCallbackForRadio?.isActive == true) {
            val coroutineCallbackToCancel = coroutineCallbackForRadio
            serviceScope.launch {
                coroutineCallbackToCancel?.cancelAndJoin()
            }
        }
        coroutineCallbackForRadio = serviceScope.launch {
            // A null station ends the new chain without a fetch or a retry, and the metadata stays
            // unchanged.
            val stationRegionParameter = stationToCheck?.regionParam ?: return@launch
            // A failed fetch stores the passed metadata and retries after
            // THIRTY_SECONDS_IN_MILLIS.
            val networkData = NetworkDataRepository().getRegionRadioData(stationRegionParameter) ?: run {
                Log.e(tag, "Error, no API result to update now playing window for live radio")
                currentMediaMeta = metadataFields
                setRadioCallback(callbackDuration, metadataFields)
                return@launch
            }
            networkData.getShowFromTimestamp(System.currentTimeMillis())?.let {
                currentMediaMeta = networkData.playingFields(it, metadataFields.mediaIdData, stationToCheck, metadataFields.iconUriData)
                // The next refresh is due at the show's delay timing. Example: a timing 90000 ms
                // ahead schedules it in 90000 ms, while one already past gives a negative delay
                // and ends the chain.
                setRadioCallback(it.getDelayTiming() - System.currentTimeMillis(), currentMediaMeta ?: metadataFields)
            } ?: run {
                Log.e(tag, "Error with API result, no show to update station play window")
                currentMediaMeta = metadataFields
                setRadioCallback(callbackDuration, metadataFields)
            }
        }
    }

    /**
     * Set a timed callback to attempt the Live Radio API update
     */
    internal suspend fun setRadioCallback(delayMillis: Long, metadataFields: MetadataFields) {
        Log.d(tag, "check radio Guests in $delayMillis millis")
        // A negative delay ends the refresh chain, and zero refreshes at once.
        if (delayMillis < 0) {
            return
        }
        delay(delayMillis)
        Log.d(tag, "call Radio API setting delay was $delayMillis")
        currentMediaMeta?.run {
            // Refreshes only while the current media id matches, so changing station ends the old
            // chain. With no metadata it ends silently.
            if (mediaIdData == metadataFields.mediaIdData) {
                getMetadataForLiveRadio(this)
            } else {
                Log.w(tag, "Radio station changed, finishing Radio callback coroutine")
            }
        }
    }

    /**
     * Stop the session duration coroutine
     */
    fun cancelSessionAnalyticsLoop() {
        Log.v(tag, "cancel session duration coroutine")
        // Clears the field after cancelling, so the next play starts a fresh loop.
        if (coroutineForSessionDuration?.isActive == true) {
            coroutineForSessionDuration?.cancel()
            coroutineForSessionDuration = null
        }
    }

    /**
     * Launch session duration loop to check Analytic Session Start/End every 5 minutes
     */
    internal fun setSessionAnalyticsLoop() {
        Log.v(tag, "begin session duration loop")
        val sessionTimer = FIVE_MINS_IN_MILLIS
        // Any pending loop is cancelled first, leaving at most one timer waiting.
        coroutineForSessionDuration?.cancel()
        coroutineForSessionDuration = serviceScope.launch {
            delay(sessionTimer)
            currentMediaMeta?.run {
                // The player is checked on playerScope. While it is playing or loading, a session
                // event is logged and a new five-minute loop starts; otherwise the loop ends. With
                // no metadata it ends without checking.
                playerScope.launch {
                    if (player.isPlaying || player.isLoading) {
                        BBAnalytics.logSessionWithMetadata(this@run)
                        setSessionAnalyticsLoop()
                    } else {
                        Log.v(tag, "nothing is playing, end session duration coroutine")
                    }
                }
            }
        }
    }

    /**
     * Call API and set callback for square image show updates
     */
    internal suspend fun callApiForSquareImage(metadataFields: MetadataFields) {
        // Ends polling when the passed metadata's id differs from currentMediaMeta.
        if (isDifferentMedia(metadataFields)) {
            Log.i(tag, "playing media changed, end square show callbacks")
            return
        }
        Log.d(tag, "Check square image")
        // An unresolved saved region skips the check and goes straight to scheduling the next
        // poll.
        getEnumFromRegion(radioStationPreferences.radioRegionParameter)?.let {
            val schedule = NetworkDataRepository().getRegionRadioData(radioStationPreferences.radioRegionParameter)
            if (schedule != null) {
                val showFromTimestamp = schedule.getShowFromTimestamp(System.currentTimeMillis())
                // Metadata is replaced only when its icon differs from the show's square image
                // uri. The replacement uses the packaged radio_art drawable as its uri.
                if (metadataFields.iconUriData !=
                    showFromTimestamp?.squareShowImage.getLocalOrProviderUri("radio_art")
                ) {
                    Log.d(tag, "Live radio is updating square show uri with callback")
                    currentMediaMeta =
                        schedule.playingFields(
                            showFromTimestamp,
                            metadataFields.mediaIdData,
                            it,
                            Uri.parse("android.resource://com.torlelor.android.plus/drawable/radio_art"),
                        )
                } else {
                    Log.d(tag, "media matched, not updating square show uri with callback")
                }
            } else {
                Log.w(tag, "API callback for square image failed, param is ${radioStationPreferences.radioRegionParameter}")
            }
        }
        val squareImageApiCallbackInMillis = LIVE_RADIO_NOW_PLAYING_FEED_REFRESH_INTERVAL
        Log.d(tag, "callback for square image in $squareImageApiCallbackInMillis ms")
        delay(squareImageApiCallbackInMillis)
        // Passing the current metadata makes the id check above pass while any metadata is set, so
        // the chain continues until its job is cancelled.
        currentMediaMeta?.run {
            callApiForSquareImage(this)
        } ?: callApiForSquareImage(metadataFields)
    }

    private fun isDifferentMedia(value: MetadataFields?): Boolean {
        // Compares media ids only. Two null ids, or a null value with no current metadata, count
        // as the same media.
        return value?.mediaIdData != currentMediaMeta?.mediaIdData
    }
}
