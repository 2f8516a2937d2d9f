package com.torlelor.android.plus.shared.data.models.podcast

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.durationInMillis
import com.torlelor.android.plus.shared.utils.getDateInfoFromPublished
import com.torlelor.android.plus.shared.utils.getDurationFromSeconds
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import java.util.UUID
import kotlin.math.max

private const val tag = "PodcastEpisodes"

/**
 *
 * Acts as the root of a json response. The structure is that there is a list of [Card],
 * where each [Card] contains all nested data. From the [Card] you can parse results in playable stories.
 */
data class PodcastEpisodes(val cards: List<Card?>?) {
  /**
   * Returns the stories with the latest instance of the same episode title.
   *
   * @return A nullable list of [Card].
   */
  fun getStories(): List<Card?>? = when {
    // Only cards with a positive duration are kept, then one card per title: the one with the
    // latest timestamp, where -1 ranks below any real time. Field checks run after that choice, so
    // if the newest card of a title lacks a wifi URL, program or title, that title is dropped and
    // no older card replaces it.
    !cards.isNullOrEmpty() -> cards.filter { it?.duration != null && it.duration > 0 }
      .groupBy { it?.cardTitle }.mapValues { it.value.maxBy { story -> story?.getTimestamp() ?: -1L } }
      .values.filter { it?.playback?.wifi.isNotNullOrEmpty() && it?.cardTitle.isNotNullOrEmpty() && it?.mediaProgram.isNotNullOrEmpty()}
    else -> {
      // A null or empty list gives null here, while cards that all fail the filters give an empty
      // list.
      Log.e(tag, "No Podcast Episodes returned by the API call")
      null
    }
  }

  /**
   * A structured audio story. Like a podcast or audio only story.
   *
   * [adParams] - All the ad params for this story.
   * [cardTitle] - The episode title.
   * [duration] - The length of this episode.
   * [image] - All the image assets.
   * [playback] - The URLs of the available media types.
   * [published] - The timestamp for when this episode was published.
   * [updatedAt] - The time stamp for when the audio was updated.
   *
   */
  data class Card(
    val duration: Int? = -1,
    val image: Any?,
    val playback: Playback?,
    val published: Long? = -1L,
    val updatedAt: Long? = -1L,
    val cardTitle: String?,
    val adParams: AdParams?,
    val mediaProgram: String?
  ) {

    /**
     * Takes the later of the two times when both exist, e.g. published 100 and updatedAt 250 give
     * 250. With neither, it returns -1.
     */
    fun getTimestamp(): Long {
      return if (published != null && updatedAt != null) {
        max(published, updatedAt)
      } else if (published == null && updatedAt != null) {
        updatedAt
      } else if (published != null) {
        published
      } else {
        -1
      }
    }

    private val durationMs = duration.durationInMillis()

    /**
     * Built once when the card is created.
     */
    private val showTiming =
      "${getTimestamp().getDateInfoFromPublished()} ${duration?.getDurationFromSeconds()}"

    /**
     * Converts the [Card] into a standard [MetadataFields] object.
     */
    fun toFields(parent: String): MetadataFields {
      // Each call makes a new random id, so converting the same card twice gives two different
      // ids.
      return MetadataFields(
        UUID.randomUUID().toString(),
        cardTitle ?: "",
        showTiming,
        mediaProgram,
        image.toString().getLocalOrProviderUri("podcast_art"),
        image?.toString()?.getDownloadedBitmap(R.drawable.podcast_art)
          ?: R.drawable.podcast_art.getBitmapFromDrawable(),
        "Podcasts",
        parent,
          adParams?.dfpTarget?.ni ?: "undefined",
        durationMs,
        getTimestamp(),
        playback?.wifi,
        FLAG_PLAYABLE
      )
    }

    /**
     * Holds all params for Ad requests.
     */
    data class AdParams(val dfpTarget: DfpTarget?) {

      /**
       * The NI value for the ad request.
       */
      data class DfpTarget(val ni: String?)
    }

    /**
     * The media playback asset urls.
     */
    data class Playback(val wifi: String?)
  }
}
