package com.torlelor.android.plus.shared.data.models.podcast

import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.torlelor.android.plus.shared.data.getBitmapFromDrawable
import com.torlelor.android.plus.shared.data.getDownloadedBitmap
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.durationInMillis
import com.torlelor.android.plus.shared.utils.getLocalOrProviderUri
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import java.util.UUID
import kotlin.math.max

const val PREFIX = "Featured"
private const val tag = "PodcastPinned"

data class PodcastPinned(val cards: List<Card>?) {

	/**
	 * Returns the first fetched item from the results that has a media URL, a duration, a valid
	 * timestamp and a show title.
	 *
	 * @return a Featured Podcast item, or `null` if there's none
	 */
	fun getPinnedShow(): Card? {

		if (cards.isNullOrEmpty()) {
			Log.e(tag, "No Podcast Featured/More Episodes returned by the API call")
			return null
		}

		cards.forEach {
			// A missing published date makes timestamp -1, so the > 0 check drops undated cards;
			// the first card passing every check, in list order, wins.
			if (it.mediaUrl().isNotNullOrEmpty() && it.duration != null && it.timestamp > 0L && it.showTitle.isNotNullOrEmpty())
				return it
		}

		return null
	}

	/**
	 * Representation of the fetched API result.
	 *
	 *     @param id                  Identifier of the episode
	 *     @param description         Description of the episode
	 *     @param duration            Duration of this episode, displayed on the card
	 *     @param image               Podcast show's image
	 *     @param categoryDescription Category of the show
	 *     @param playback            Audio URLs for cellular and WIFI playback
	 *     @param published           Date of the publication of this episode
	 *     @param updatedAt           Optional updated date, used instead of the published date when later
	 *     @param showTitle           Title of the podcast series (show) this episode is related to, displayed on the card.
	 *     @param adParams            Ad targeting settings (contains the ni value)
	 */
	data class Card(
		val id: String?,
		val description: String?,
		val duration: Int?,
		val image: Any?,
		val categoryDescription: String?,
		val playback: Playback?,
		val published: Long?,
		val updatedAt: Long?,
		val showTitle: String?,
		val adParams: AdParams?
	) {

		val durationMs = duration.durationInMillis()
		val timestamp: Long
			get() = when {
				// The later of the two dates wins, e.g. published 100 and updatedAt 250 give 250.
				// updatedAt alone is ignored and yields -1.
				published != null && updatedAt != null -> max(published, updatedAt)
				published != null -> published
				else -> -1L
			}

		/**
		 * Prefers the threeG URL and falls back to wifi when threeG is null or empty.
		 */
		fun mediaUrl(): String? = if (playback?.threeG.isNullOrEmpty()) playback?.wifi else playback?.threeG

		data class Playback(val threeG: String?, val wifi: String?)

		data class AdParams(val dfpTarget: DfpTarget?) {

			data class DfpTarget(val ni: String?)
		}

		fun toFields(category: String?, imageUrl: String?): MetadataFields {
			// A literal "null" string counts as no category, giving just "Featured"; "Markets"
			// gives "Featured — Markets".
			val cat = if (category.isNullOrEmpty() || category == "null") PREFIX else "$PREFIX — $category"
			val filename = "podcast_art"

			// Uses the bundled podcast_art drawable when imageUrl is null.
			val bitmap = imageUrl?.getDownloadedBitmap(R.drawable.podcast_art) ?: R.drawable.podcast_art.getBitmapFromDrawable()
			val img = imageUrl.getLocalOrProviderUri(filename)

			// The id is a fresh random UUID on every call, so repeated calls on one card give
			// different ids.
			return MetadataFields(
					mediaIdData = UUID.randomUUID().toString(),
					titleData = showTitle ?: "",
					subtitleData = cat,
					showEpisodeCategoryData = showTitle,
					iconUriData = img,
					iconBitmapData = bitmap,
					tabNameData = "Podcasts",
					parentKeyData = "PODCASTS_LIVE",
					niCodesData = adParams?.dfpTarget?.ni ?: "undefined",
					durationData = durationMs,
					publishedData = timestamp,
					mediaUrlData = mediaUrl(),
					FLAG_PLAYABLE
			)
		}
	}
}
