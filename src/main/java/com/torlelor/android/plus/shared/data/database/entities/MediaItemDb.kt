/*
 * Room entity for the media_items table. Each row stores one media entry's display text, links,
 * tab and parent keys, favorite flag and playback state. It converts itself to MetadataFields for
 * use in the rest of the app.
 */
package com.torlelor.android.plus.shared.data.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.utils.toUri

@Entity(tableName = "media_items")
data class MediaItemDb(
    @PrimaryKey val id: String,
    val title: String,
    val subtitleData: String?,
    val progressSubtitle: String?, // subtitle shown when displaying playback progress
    val mediaUrlData: String?,
    val artworkUri: String?,
    val tabNameData: String,
    val parentKeyData: String,
    val flagData: Int,
    val isFavorite: Boolean,
    val progress: Long,
    val lastPlaybackTimestamp: Long,
    val durationData: Long,
    val publishedData: Long,
    val showEpisodeCategoryData: String?,
) {
    /**
     * With displayProgress true, the progress subtitle replaces the normal one even when it is
     * null. Stored progress becomes the start position, so progress 30000 yields startPosition
     * 30000.
     */
    fun toMediaFields(displayProgress: Boolean = false): MetadataFields {
        return MetadataFields(
            mediaIdData = id,
            titleData = title,
            subtitleData = if (displayProgress) progressSubtitle else subtitleData,
            showEpisodeCategoryData = showEpisodeCategoryData, // Mapped from the entity
            iconUriData = artworkUri.toUri(),
            tabNameData = tabNameData,
            parentKeyData = parentKeyData,
            flagData = flagData,
            durationData = durationData, // Mapped from the entity
            publishedData = publishedData, // Mapped from the entity
            mediaUrlData = mediaUrlData,
            isFavorite = isFavorite,
            startPosition = progress,
        )
    }

}
