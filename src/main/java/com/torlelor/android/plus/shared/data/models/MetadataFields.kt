/*
 * Holds the fields of one media entry and turns them into each form the app needs: a database
 * entity, player metadata, an ExoPlayer item, a session description and a browser item. The
 * companion builds the two browsable news roots. toMediaItem picks the browser-item path:
 * browsable children of NEWS_HOME go through toNewsMediaItem, and everything else goes through
 * toMetadata's description. A duration or publish time of -1 is the default when none is known.
 */
package com.torlelor.android.plus.shared.data.models

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import com.torlelor.android.plus.shared.data.database.entities.MediaItemDb
import com.torlelor.android.plus.shared.utils.NewsRoot
import com.torlelor.android.plus.shared.utils.getDateInfoFromPublished
import com.torlelor.android.plus.shared.utils.isNotNullOrEmpty
import com.torlelor.android.plus.shared.utils.toRecentlyPlayedDurationDisplayFormat
import com.google.android.exoplayer2.MediaItem

data class MetadataFields(
    val mediaIdData: String,
    val titleData: String,
    val subtitleData: String? = null,
    val showEpisodeCategoryData: String? = null,

    val iconUriData: Uri,
    val iconBitmapData: Bitmap? = null,

    val tabNameData: String,
    val parentKeyData: String,
    val niCodesData: String = "undefined",

    val durationData: Long = -1L,
    val publishedData: Long = -1L,
    val mediaUrlData: String? = null,

    val flagData: Int,

    val startPosition: Long = 0L,

    val isFavorite: Boolean = false
) {

    /**
     * This builder is made once per instance and reused by every toMetadata call. It is not a
     * constructor property, so equals, hashCode and copy ignore it, and a copy gets a fresh
     * builder.
     */
    private val builder = MediaMetadataCompat.Builder()

    companion object {
        // Both factories differ only in id, title and category. Their parentKeyData is "News", not
        // "NEWS_HOME", so toMediaItem sends them down the plain metadata path.
        fun getNewsHome(
            categoryArtUri: Uri,
            categoryArtBitmap: Bitmap?,
        ) = MetadataFields(
            mediaIdData = "NEWS_HOME",
            titleData = NewsRoot.NEWS_HOME.title,
            showEpisodeCategoryData = "NEWS_HOME",
            iconUriData = categoryArtUri,
            iconBitmapData = categoryArtBitmap,
            tabNameData = "News",
            parentKeyData = "News",
            flagData = FLAG_BROWSABLE,
        )

        fun getMoreNews(
            categoryArtUri: Uri,
            categoryArtBitmap: Bitmap?,
        ) = MetadataFields(
            mediaIdData = "NEWS_MORE",
            titleData = NewsRoot.NEWS_MORE.title,
            showEpisodeCategoryData = "NEWS_MORE",
            iconUriData = categoryArtUri,
            iconBitmapData = categoryArtBitmap,
            tabNameData = "News",
            parentKeyData = "News",
            flagData = FLAG_BROWSABLE,
        )
    }

    /**
     * The progress subtitle joins the formatted progress and duration with " / ". The -1 default
     * duration goes to the formatter unchanged. lastPlaybackTimestamp is read at call time, so
     * each call stamps the current time.
     */
    fun toEntity(
        id: String = mediaIdData,
        progress: Long = startPosition
    ) = MediaItemDb(
        id = id,
        title = titleData,
        subtitleData = subtitleData,
        progressSubtitle = progress.toRecentlyPlayedDurationDisplayFormat() + " / " + durationData.toRecentlyPlayedDurationDisplayFormat(),
        mediaUrlData = mediaUrlData,
        artworkUri = iconUriData.toString(),
        tabNameData = tabNameData,
        parentKeyData = parentKeyData,
        flagData = flagData,
        isFavorite = isFavorite,
        progress = progress,
        lastPlaybackTimestamp = System.currentTimeMillis(),
        durationData = durationData,
        publishedData = publishedData,
        showEpisodeCategoryData = showEpisodeCategoryData
    )

    private fun toMetadata(): MediaMetadataCompat {
        return builder.apply {
            putString(METADATA_KEY_MEDIA_ID, mediaIdData)
            putString(METADATA_KEY_DISPLAY_TITLE, titleData)
            // The subtitle and media URI are put only when non-null and non-empty. The other keys
            // are always put, including a null bitmap and a -1 duration.
            if (subtitleData.isNotNullOrEmpty()) {
                putString(METADATA_KEY_DISPLAY_SUBTITLE, subtitleData)
            }
            putString(METADATA_KEY_DISPLAY_ICON_URI, iconUriData.toString())
            putBitmap(METADATA_KEY_DISPLAY_ICON, iconBitmapData)
            putLong(METADATA_KEY_DURATION, durationData)
            if (mediaUrlData.isNotNullOrEmpty()) {
                putString(METADATA_KEY_MEDIA_URI, mediaUrlData)
            }
        }.build()
    }

    /**
     * Builds an ExoPlayer item carrying these fields as its tag.
     */
    fun toExoMediaItem(): MediaItem {
        return MediaItem.Builder().apply {
            // The tag is this whole instance, so code holding the ExoPlayer item can read every
            // field back from it.
            setTag(this@MetadataFields)
            setUri(mediaUrlData)
            setMediaId(mediaIdData)
        }.build()
    }

    /**
     * Callers can replace just the subtitle. Passing null explicitly drops it, while omitting the
     * argument keeps subtitleData.
     */
    fun toDescription(changedSubtitle: String? = subtitleData) =
        MediaDescriptionCompat.Builder().apply {
            setMediaId(mediaIdData)
            setTitle(titleData)
            setSubtitle(changedSubtitle)
            setIconUri(iconUriData)
            setIconBitmap(iconBitmapData)
        }.build()

    fun toMediaItem() =
        if (flagData == FLAG_BROWSABLE && parentKeyData == "NEWS_HOME") {
            toNewsMediaItem()
        } else {
            MediaBrowserCompat.MediaItem(toMetadata().description, flagData)
        }

    private fun toNewsMediaItem(): MediaBrowserCompat.MediaItem {
        // NEWS_MORE keeps its full description with icon and subtitle. Other news children carry
        // only id and title, plus the content-style group-title hint set to the EXPLORE title,
        // which browsing clients may use to group them under that heading.
        val description = if (mediaIdData == "NEWS_MORE")
            toDescription()
        else
            MediaDescriptionCompat.Builder().apply {
                setMediaId(mediaIdData)
                setTitle(titleData)
                setExtras(Bundle().apply {
                    putString(
                        "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                        NewsRoot.EXPLORE.title
                    )
                })
            }.build()
        // The flag is fixed here rather than taken from flagData. toMediaItem reaches this only
        // when flagData is already FLAG_BROWSABLE.
        return MediaBrowserCompat.MediaItem(description, FLAG_BROWSABLE)
    }

    fun playbackShowTiming(): String? {
        // Zero and the -1 default both give null, so only a positive publish time is formatted
        // into date text.
        return if (publishedData > 0) {
            publishedData.getDateInfoFromPublished()
        } else {
            null
        }
    }

}
