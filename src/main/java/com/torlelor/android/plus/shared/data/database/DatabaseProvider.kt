/*
 * Builds the app's single Room database lazily with double-checked locking and registers the
 * migration that upgrades version 1 schemas to version 2.
 */
package com.torlelor.android.plus.shared.data.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseProvider {
    /**
     * Volatile so a thread that skips the lock sees a fully published instance.
     */
    @Volatile
    private var instance: MediaDatabase? = null

    // Define the migration from version 1 to version 2
    private val MIGRATION_1_2 =
        object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get -1 for durationData here, 0 for publishedData and null for the
                // category text.
                db.execSQL("ALTER TABLE media_items ADD COLUMN durationData INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE media_items ADD COLUMN publishedData INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE media_items ADD COLUMN showEpisodeCategoryData TEXT")
            }
        }

    fun database(context: Context): MediaDatabase =
        instance ?: synchronized(this) {
            // Checked again under the lock, so only the first caller builds the database.
            instance ?: run {
                // The application context is used so the database does not hold on to the caller's
                // context.
                val app = context.applicationContext
                Room.databaseBuilder(app, MediaDatabase::class.java, "media_database")
                    .addMigrations(MIGRATION_1_2)
                    .build().also { instance = it }
            }
        }
}
