/*
 * Declares the Room database at schema version 2 with the media item table and exposes its DAO;
 * this version must match the migrations DatabaseProvider registers.
 */
package com.torlelor.android.plus.shared.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.torlelor.android.plus.shared.data.database.dao.MediaDao
import com.torlelor.android.plus.shared.data.database.entities.MediaItemDb

@Database(entities = [MediaItemDb::class], version = 2)
abstract class MediaDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
}
