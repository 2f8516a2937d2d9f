/*
 * Gives Room data access for media items. One table holds both favorites and recently played
 * entries, told apart by isFavorite and grouped by tab name.
 */
package com.torlelor.android.plus.shared.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import com.torlelor.android.plus.shared.data.database.entities.MediaItemDb

@Dao
interface MediaDao {
    @Upsert
    suspend fun upsertMediaItem(itemDb: MediaItemDb)

    @Query("SELECT * FROM media_items WHERE id = :mediaId")
    suspend fun getMediaItemById(mediaId: String): MediaItemDb?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateMediaItem(itemDb: MediaItemDb)

    /**
     * Runs as one transaction. A stored row keeps its own fields and takes only progress and
     * progressSubtitle from itemDb; without a stored row, itemDb is passed to the update as it is.
     */
    @Transaction
    suspend fun updateMediaItemProgress(itemDb: MediaItemDb) {
        getMediaItemById(itemDb.id)?.let {
            it.copy(progress = itemDb.progress, progressSubtitle = itemDb.progressSubtitle)
        }?.let { updateMediaItem(it) } ?: updateMediaItem(itemDb)
    }

    /**
     * True whenever a row with this id exists, whatever its isFavorite value.
     */
    @Query("SELECT EXISTS(SELECT * FROM media_items WHERE id = :id)")
    suspend fun isItemFavorite(id: String): Boolean

    @Transaction
    @Query("SELECT * FROM media_items WHERE isFavorite = 1 AND tabNameData = :tab ORDER BY id ASC")
    suspend fun getFavorites(tab: String): List<MediaItemDb>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addMediaItems(vararg items: MediaItemDb)

    @Query(
        "UPDATE media_items SET isFavorite = 1 WHERE id = :mediaItemId",
    )
    /**
     * Returns the count of rows changed, which is 0 when no row has this id.
     */
    suspend fun addFavorite(mediaItemId: String): Int

    @Query(
        "DELETE FROM media_items WHERE ID = :mediaItemId",
    )
    /**
     * Deletes the whole row, not just the flag, and returns the count of rows deleted.
     */
    suspend fun removeFavorite(mediaItemId: String): Int

    @Delete
    suspend fun removeMediaItem(favoriteItem: MediaItemDb)

    /**
     * Newest playback first, at most 25 non-favorite rows of the tab.
     */
    @Query("SELECT * FROM media_items WHERE tabNameData = :tab AND isFavorite = 0 ORDER BY lastPlaybackTimestamp DESC LIMIT 25")
    suspend fun getRecentlyPlayed(tab: String): List<MediaItemDb>
}
