package com.torlelor.android.plus.shared.player

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Provides access to MediaPlayer names and Google Firebase Analytics (GA)
 * instances
 */
class BBAnalytics(ctx: Context) {

  /**
   * Companion state must be set before logConnectionEvent, which reads firebaseAnalytics and
   * mediaPlayerAnalyticsName. Each construction resets both and logs a connect event.
   */
  init {
    Log.i(TAG, "initializing Analytics")
    setAnalyticsInCompanion(ctx)
    logConnectionEvent(true)
  }

  /**
   * Connect and disconnect events share the "initial" label. Only event_action differs.
   */
  fun logConnectionEvent(isConnecting: Boolean) {
    val data = Bundle()

    if (isConnecting) data.putString(KEY_ACTION, VAL_ACTION_CONNECT)
    else data.putString(KEY_ACTION, VAL_ACTION_DISCONNECT)

    data.putString(KEY_LABEL, VAL_LABEL_INIT)
    data.putString(KEY_NAME, VAL_AUDIO)
    data.putString(KEY_CATEGORY, VAL_AUDIO)
    data.putString(KEY_PLAYER, mediaPlayerAnalyticsName)
    data.putString(KEY_TECH, VAL_TECH)

    firebaseAnalytics.logEvent(VAL_AUDIO, data)
  }

  /** Singleton/Companion allows async events to track player name */
  companion object {
    val TAG: String = BBAnalytics::class.java.simpleName

    /**
     * Companion loggers throw if called before any BBAnalytics exists, because these lateinit
     * fields are set only in init.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var mediaPlayerAnalyticsName: String

    private fun setAnalyticsInCompanion(ctx: Context) {
      firebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
      mediaPlayerAnalyticsName = getPlayerAnalyticsName(ctx)
      Log.i(TAG, "Analytics initialized")
      // Null values clear any default for these keys, so each event carries only the parameters it
      // sets itself.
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
      // Position 0 labels the event "initial". Any other position labels it "content".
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
        // For example, a live item with duration -1 logs completion 0 but drops completion 25.
        val event = toCompletionData(metadataFields, completion)
        Log.d(TAG, "completion callback logged " + event.returnBundle().keySet())
        firebaseAnalytics.logEvent(VAL_AUDIO, event.returnBundle())
      }
    }

    /** Logs a play/pause event flagged as started muted */
    fun logMutedWithMetadata(isPlaying: Boolean, currentPosition: Long, metadataFields: MetadataFields) {
      with(toMuteEventData(metadataFields, isPlaying, currentPosition).returnBundle()) {
        // The media_start_muted key is added only to this event type.
        putString(KEY_MUTE, "")
        Log.d(TAG, toString())
        firebaseAnalytics.logEvent(VAL_AUDIO, this)
      }
    }

    fun logSessionWithMetadata(metadataFields: MetadataFields) {
      Log.d(TAG, "timer sending session data")
      val event = toSessionDuration(metadataFields)
      firebaseAnalytics.logEvent(VAL_AUDIO, event.adjustedSessionBundle())
    }
  }
}
