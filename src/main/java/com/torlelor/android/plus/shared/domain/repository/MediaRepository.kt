package com.torlelor.android.plus.shared.domain.repository

import com.torlelor.android.plus.shared.data.models.MetadataFields

// Suspend methods
interface MediaRepository {
    // Media items
    suspend fun addMediaItems(vararg items: MetadataFields)
    /**
     * GetLastPlayedItemUseCase reads the single last-played entry through this method with the
     * fixed id "LAST_PLAYED".
     */
    suspend fun getMediaItemById(id: String): MetadataFields?

    // Favorites
    suspend fun getFavorites(tab: String): List<MetadataFields>
    suspend fun isItemFavorite(id: String): Boolean?
    suspend fun addFavoriteMediaItemById(id: String)
    /**
     * Favorites are toggled by id only. SetMediaItemFavoriteStatusUseCase chooses between add and
     * remove.
     */
    suspend fun removeFavoriteMediaItemById(id: String)

    // Recently played
    suspend fun getRecentlyPlayed(tab: String): List<MetadataFields>
    /** Stores the playback progress of an item */
    suspend fun updateMediaItemProgress(
        item: MetadataFields,
        progress: Long
    )
    /** Track the single last played item */
    suspend fun upsertLastPlayedMediaItem(
        item: MetadataFields,
        progress: Long
    )
    suspend fun removeMediaItem(favoriteItem: MetadataFields)
}
