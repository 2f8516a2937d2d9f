/*
 * Builds audio analytics events from media metadata and sends each one to Firebase Analytics under
 * the same event name, with its details in a bundle. Constructing the class stores a Firebase
 * instance and a player name in companion state and then logs a connect event. The companion's
 * logging functions read that shared state, so a constructor call must come first or the lateinit
 * fields fail on access. Top-level helpers map metadata into FirebaseAnalyticEvent values and
 * substitute fallback labels for blank titles, missing show names and unknown tabs.
 */
package com.torlelor.android.plus.shared.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Provides access to MediaPlayer names and Google Firebase Analytics (GA)
 * instances
 */
class BBAnalytics(ctx: Context) {

  /**
   * Order matters: logConnectionEvent reads firebaseAnalytics and mediaPlayerAnalyticsName, so the
   * companion fields must be set first.
   */
  init {
    Log.i(TAG, "initializing Analytics")
    setAnalyticsInCompanion(ctx)
    logConnectionEvent(true)
  }

  /**
   * isConnecting only chooses between the connect and disconnect actions; every other field in the
   * bundle stays the same.
   */
  fun logConnectionEvent(isConnecting: Boolean) {
    val data = Bundle()

    if (isConnecting) data.putString(KEY_ACTION, VAL_ACTION_CONNECT)
    else data.putString(KEY_ACTION, VAL_ACTION_DISCONNECT)

    data.putString(KEY_LABEL, VAL_LABEL_INIT)
    data.putString(KEY_NAME, VAL_AUDIO)
    data.putString(KEY_CATEGORY, VAL_AUDIO)
    // Reads the shared player name, which the most recent constructor call set.
    data.putString(KEY_PLAYER, mediaPlayerAnalyticsName)
    data.putString(KEY_TECH, VAL_TECH)

    firebaseAnalytics.logEvent(VAL_AUDIO, data)
  }

  /** Singleton/Companion allows async events to track player name */
  companion object {
    val TAG: String = BBAnalytics::class.java.simpleName

    /**
     * Shared by every instance, and each constructor call overwrites both fields with values taken
     * from its own context.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var mediaPlayerAnalyticsName: String

    private fun setAnalyticsInCompanion(ctx: Context) {
      firebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
      mediaPlayerAnalyticsName = getPlayerAnalyticsName(ctx)
      Log.i(TAG, "Analytics initialized")
      // These four keys get null defaults here; logConnectionEvent sets all four on its own
      // bundle.
      firebaseAnalytics.setDefaultEventParameters(
          Bundle().apply {
            putString(KEY_NAME, null)
            putString(KEY_CATEGORY, null)
            putString(KEY_PLAYER, null)
            putString(KEY_TECH, null)
          }
      )
    }

    fun logActionWithMetadata(action: String, position: Long, metadataFields: MetadataFields) {
      // A position of exactly 0 marks a track start and selects the initial label; any other
      // position, negatives included, gets the content label.
      val event = toEventData(metadataFields, action, position == 0L)
      Log.d(TAG, event.returnBundle().toString())
      firebaseAnalytics.logEvent(VAL_AUDIO, event.returnBundle())
    }
    /**
     * Logs how far an item was played
     * */
    fun logCompletionWithMetadata(completion: Int, metadataFields: MetadataFields) {
      // items without a duration (live streams) only log non-positive completions
      if (metadataFields.durationData > 0 ||
          completion <= 0) {
        // For example, a duration of 0 with completion 50 logs nothing, while completion 0 is
        // still sent, with the number as the label text.
        val event = toCompletionData(metadataFields, completion)
        Log.d(TAG, "completion callback logged " + event.returnBundle().keySet())
        firebaseAnalytics.logEvent(VAL_AUDIO, event.returnBundle())
      }
    }

    /** Logs a play/pause event flagged as started muted */
    fun logMutedWithMetadata(isPlaying: Boolean, currentPosition: Long, metadataFields: MetadataFields) {
      // The muted key is added to the bundle that returnBundle gave back, and that same bundle is
      // then logged and sent, carrying an empty-string flag.
      with(toMuteEventData(metadataFields, isPlaying, currentPosition).returnBundle()) {
        putString(KEY_MUTE, "")
        Log.d(TAG, toString())
        firebaseAnalytics.logEvent(VAL_AUDIO, this)
      }
    }

    fun logSessionWithMetadata(metadataFields: MetadataFields) {
      Log.d(TAG, "timer sending session data")
      val event = toSessionDuration(metadataFields)
      // Unlike the other events, this one is sent through adjustedSessionBundle and carries a null
      // publish time.
      firebaseAnalytics.logEvent(VAL_AUDIO, event.adjustedSessionBundle())
    }
  }
}

/**
 * Returns the automotive player name only when the device reports the automotive system feature;
 * every other device gets the Auto name.
 */
internal fun getPlayerAnalyticsName(context: Context) =
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)){
      Log.d(BBAnalytics.TAG, "Setting Media Player to Automotive")
      VAL_AUTOMOTIVE_PLAYER
    } else {
      Log.d(BBAnalytics.TAG, "Setting Media Player to Auto")
      VAL_AUTO_PLAYER
}

/**
 * Arguments are positional: action, label, duration clamped to at least 0 (a live duration of -1
 * becomes 0), show, publish time, title, type and codes.
 */
internal fun toEventData(meta: MetadataFields,
                         playAction: String,
                         isStartTrack: Boolean
) = FirebaseAnalyticEvent(
    playAction,
    if (isStartTrack) VAL_LABEL_INIT else VAL_LABEL_PLAYING,
    meta.durationData.coerceAtLeast(0L),
    showCheck(meta),
    meta.publishedData,
    titleCheck(meta),
    getTypeLabel(meta),
    meta.niCodesData
)

/**
 * Positions above 0 get the content label, and 0 or below count as the initial label; the action
 * follows isPlaying.
 */
internal fun toMuteEventData(meta: MetadataFields,
                             isPlaying: Boolean,
                             currentPosition: Long,
) = FirebaseAnalyticEvent(
    if (isPlaying) VAL_ACTION_PLAY else VAL_ACTION_PAUSE,
    if (currentPosition > 0L) VAL_LABEL_PLAYING else VAL_LABEL_INIT,
    meta.durationData.coerceAtLeast(0L),
    showCheck(meta),
    meta.publishedData,
    titleCheck(meta),
    getTypeLabel(meta),
    meta.niCodesData
)

/**
 * The completion value becomes the label text, so 75 is sent as "75".
 */
internal fun toCompletionData(meta: MetadataFields, value: Int) = FirebaseAnalyticEvent(
    VAL_ACTION_COMPLETION,
    value.toString(),
    meta.durationData.coerceAtLeast(0L),
    showCheck(meta),
    meta.publishedData,
    titleCheck(meta),
    getTypeLabel(meta),
    meta.niCodesData
)

/**
 * Always uses the playing action and content label, with the publish time left null.
 */
internal fun toSessionDuration(meta: MetadataFields) = FirebaseAnalyticEvent(
    VAL_ACTION_PLAYING,
    VAL_LABEL_PLAYING,
    meta.durationData.coerceAtLeast(0L),
    showCheck(meta),
    null,
    titleCheck(meta),
    getTypeLabel(meta),
    meta.niCodesData
)


/**
 * Only Radio looks at the duration: a negative duration means live radio, and 0 or more means a
 * show. Tab names match case-sensitively, so "news" falls to unavailable.
 */
private fun getTypeLabel(meta: MetadataFields): String = when (meta.tabNameData) {
  "News" -> VAL_TYPE_NEWS
  "Radio" -> if (meta.durationData < 0) VAL_TYPE_LIVE else VAL_TYPE_SHOW
  "Podcasts" -> VAL_TYPE_PODCAST
  else -> VAL_UNAVAILABLE
}

/**
 * The title is trimmed first, so a title of only spaces reports unavailable; otherwise the trimmed
 * text is returned.
 */
private fun titleCheck(meta: MetadataFields) = with(meta.titleData.trim()) {
  if (isEmpty()) VAL_UNAVAILABLE else this
}

/**
 * A null or empty show name falls back to the live radio type value, not to unavailable.
 */
private fun showCheck(meta: MetadataFields) = with(meta.showEpisodeCategoryData) {
  if (!isNullOrEmpty()) this else VAL_TYPE_LIVE
}

/**
 * Check which state is active for logging event
 */
fun Int.checkState(): String = when (this) {
  // Playing, paused, stopped, forward and rewind map to event action values; none, buffering and
  // error return their state names, and any other state returns UNKNOWN_STATE.
  PlaybackStateCompat.STATE_NONE ->"STATE_NONE"
  PlaybackStateCompat.STATE_FAST_FORWARDING -> VAL_ACTION_FORWARD
  PlaybackStateCompat.STATE_REWINDING -> VAL_ACTION_REWIND
  PlaybackStateCompat.STATE_PLAYING -> VAL_ACTION_PLAY
  PlaybackStateCompat.STATE_PAUSED -> VAL_ACTION_PAUSE
  // Stopped maps to the end action, not to the stop action.
  PlaybackStateCompat.STATE_STOPPED -> VAL_ACTION_END
  PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
  PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
  else -> "UNKNOWN_STATE"
}

// The Analytics Values
internal const val VAL_LABEL_INIT = "initial"
private const val VAL_LABEL_PLAYING = "content"
private const val VAL_UNAVAILABLE = "unavailable"

/**
 * logConnectionEvent uses these for the action key.
 */
const val VAL_ACTION_CONNECT = "androidauto_connect"
const val VAL_ACTION_DISCONNECT = "androidauto_disconnect"

const val VAL_ACTION_ADD_FAVORITE = "add_favorite"
const val VAL_ACTION_REMOVE_FAVORITE = "remove_favorite"

const val VAL_ACTION_FORWARD = "forward"
const val VAL_ACTION_REWIND = "rewind"
const val VAL_ACTION_PREVIOUS = "previous"
const val VAL_ACTION_NEXT = "next"
const val VAL_ACTION_PLAY = "play"
const val VAL_ACTION_PAUSE = "pause"
const val VAL_ACTION_END = "end"
const val VAL_ACTION_STOP = "stop"
const val VAL_ACTION_PLAYING = "user_playing"
const val VAL_ACTION_RESUME = "resume"

/**
 * Used as the Firebase event name for every event sent here, and also as the name and category
 * values on connection events.
 */
internal const val VAL_AUDIO = "audio"
const val VAL_ACTION_COMPLETION = "completion"
internal const val VAL_TECH = "nativeMobile"

/** If content is live, its no "show" to do */
private const val VAL_TYPE_LIVE = "live_radio"
/**
 * getTypeLabel picks one of these by tab name, and for Radio also by duration sign.
 */
private const val VAL_TYPE_NEWS = "audio_text-to-speech"
private const val VAL_TYPE_PODCAST = "audio_podcast"
private const val VAL_TYPE_SHOW = "audio_show"

/** VALs are used to display player on Analytics console in English */
private const val VAL_AUTO_PLAYER = "Android Auto"
/**
 * getPlayerAnalyticsName returns one of these two names.
 */
private const val VAL_AUTOMOTIVE_PLAYER = "Android Automotive"

const val KEY_NAME = "event_name"
const val KEY_CATEGORY = "event_category"
const val VAL_UNDEFINED = "undefined"
const val KEY_PLAYER = "media_player"
const val KEY_TECH = "media_technology"

/**
 * Parameter keys that connection events fill directly.
 */
internal const val KEY_ACTION = "event_action"
internal const val KEY_LABEL = "event_label"
private const val KEY_TITLE = "media_title"
private const val KEY_TIMESTAMP = "media_publish_datetime"
private const val KEY_DURATION = "media_duration"
private const val KEY_TYPE = "media_type"
private const val KEY_PROGRAM = "media_program"

private const val KEY_NI = "ni_codes"
internal const val KEY_MUTE = "media_start_muted"
