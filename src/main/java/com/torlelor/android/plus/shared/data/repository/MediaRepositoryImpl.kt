/*
 * Adapts the MediaDao to the MediaRepository interface. Each method converts between
 * MetadataFields and MediaItemDb through toEntity and toMediaFields, then makes one DAO call. The
 * class keeps no state of its own. Progress writes carry the progress inside the entity, and
 * favorites are changed by id alone.
 */
package com.torlelor.android.plus.shared.data.repository

import com.torlelor.android.plus.shared.data.database.dao.MediaDao
import com.torlelor.android.plus.shared.data.database.entities.MediaItemDb
import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository
import com.torlelor.android.plus.shared.utils.LAST_PLAYED_ID

class MediaRepositoryImpl(
    private val mediaDao: MediaDao,
) : MediaRepository {
    override suspend fun getMediaItemById(id: String): MetadataFields? {
        // Returns null when the DAO finds no row for the id; otherwise the entity is mapped back
        // to MetadataFields.
        return mediaDao.getMediaItemById(id)?.toMediaFields()
    }

    override suspend fun updateMediaItemProgress(
        item: MetadataFields,
        progress: Long,
    ) {
        // The whole item is converted with the new progress, so the DAO receives a full entity and
        // not just the progress value.
        mediaDao.updateMediaItemProgress(item.toEntity(progress = progress))
    }

    override suspend fun upsertLastPlayedMediaItem(
        item: MetadataFields,
        progress: Long,
    ) {
        // Unlike updateMediaItemProgress, this upserts and stores the item under the "LAST_PLAYED"
        // id.
        mediaDao.upsertMediaItem(item.toEntity(id = "LAST_PLAYED", progress = progress))
    }

    override suspend fun addFavoriteMediaItemById(id: String) {
        mediaDao.addFavorite(mediaItemId = id)
    }

    override suspend fun removeFavoriteMediaItemById(id: String) {
        mediaDao.removeFavorite(mediaItemId = id)
    }

    override suspend fun addMediaItems(vararg items: MetadataFields) {
        // The vararg array is mapped to entities and spread with * into the DAO's own vararg; an
        // empty call passes an empty array.
        val entities = items.map { it.toEntity() }.toTypedArray()
        mediaDao.addMediaItems(items = *entities)
    }

    override suspend fun removeMediaItem(favoriteItem: MetadataFields) {
        mediaDao.removeMediaItem(favoriteItem = favoriteItem.toEntity())
    }

    override suspend fun getRecentlyPlayed(tab: String): List<MetadataFields> {
        // The LAST_PLAYED row repeats an item that has its own row.
        return mediaDao.getRecentlyPlayed(tab = tab).filter { it.id != LAST_PLAYED_ID }.map { it.toMediaFields() }
    }

    override suspend fun isItemFavorite(id: String) = mediaDao.isItemFavorite(id = id)

    override suspend fun getFavorites(tab: String) = mediaDao.getFavorites(tab = tab).map { it.toMediaFields() }
}
