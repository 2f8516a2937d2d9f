/*
 * Implements MediaDatabase with a single table, media_items. When Room opens the database, the
 * delegate from createOpenDelegate creates media_items and room_master_table on a fresh file. On
 * each open it checks that the live media_items schema matches the expected columns and starts
 * invalidation tracking. No auto-migrations or auto-migration specs are declared. mediaDao builds
 * the DAO lazily, at most once per database instance.
 */
package com.torlelor.android.plus.shared.data.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.torlelor.android.plus.shared.data.database.dao.MediaDao;
import com.torlelor.android.plus.shared.data.database.dao.MediaDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class MediaDatabase_Impl extends MediaDatabase {
  // volatile so the unlocked fast path in mediaDao sees a fully built instance that another thread
  // published.
  private volatile MediaDao _mediaDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // 2 is the schema version; the first hash must equal the identity hash that createAllTables
    // writes into room_master_table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "9d37da84bde11444025ed7d4bf20e287", "33af5691010c4a680747fc0a196f2131") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The column types and NOT NULL flags here must match the expected columns in
        // onValidateSchema, or validation fails on every later open.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `media_items` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitleData` TEXT, `progressSubtitle` TEXT, `mediaUrlData` TEXT, `artworkUri` TEXT, `tabNameData` TEXT NOT NULL, `parentKeyData` TEXT NOT NULL, `flagData` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `lastPlaybackTimestamp` INTEGER NOT NULL, `durationData` INTEGER NOT NULL, `publishedData` INTEGER NOT NULL, `showEpisodeCategoryData` TEXT, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row under id 42, however many times this runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9d37da84bde11444025ed7d4bf20e287')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only media_items; room_master_table stays and is rewritten by the next
        // createAllTables.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `media_items`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up invalidation tracking on each opened connection, so queries observing
        // media_items are told about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration steps on this connection.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column takes name, type, notNull and primary-key position. id is at position 1 as
        // the only key column, and every other column is 0.
        final Map<String, TableInfo.Column> _columnsMediaItems = new HashMap<String, TableInfo.Column>(15);
        _columnsMediaItems.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsMediaItems.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsMediaItems.put("subtitleData", new TableInfo.Column("subtitleData", "TEXT", false, 0, null, 1));
        _columnsMediaItems.put("progressSubtitle", new TableInfo.Column("progressSubtitle", "TEXT", false, 0, null, 1));
        _columnsMediaItems.put("mediaUrlData", new TableInfo.Column("mediaUrlData", "TEXT", false, 0, null, 1));
        _columnsMediaItems.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, 1));
        _columnsMediaItems.put("tabNameData", new TableInfo.Column("tabNameData", "TEXT", true, 0, null, 1));
        _columnsMediaItems.put("parentKeyData", new TableInfo.Column("parentKeyData", "TEXT", true, 0, null, 1));
        _columnsMediaItems.put("flagData", new TableInfo.Column("flagData", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("lastPlaybackTimestamp", new TableInfo.Column("lastPlaybackTimestamp", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("durationData", new TableInfo.Column("durationData", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("publishedData", new TableInfo.Column("publishedData", "INTEGER", true, 0, null, 1));
        _columnsMediaItems.put("showEpisodeCategoryData", new TableInfo.Column("showEpisodeCategoryData", "TEXT", false, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysMediaItems = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMediaItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaItems = new TableInfo("media_items", _columnsMediaItems, _foreignKeysMediaItems, _indicesMediaItems);
        // Reads the live table from the connection; any difference in columns, types, nullability,
        // key, foreign keys or indices makes the comparison fail.
        final TableInfo _existingMediaItems = TableInfo.read(connection, "media_items");
        if (!_infoMediaItems.equals(_existingMediaItems)) {
          // Returns a failure whose message shows the expected and found schemas side by side, so
          // Room refuses to open the database.
          return new RoomOpenDelegate.ValidationResult(false, "media_items(com.torlelor.android.plus.shared.data.database.entities.MediaItemDb).\n"
                  + " Expected:\n" + _infoMediaItems + "\n"
                  + " Found:\n" + _existingMediaItems);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables or views, only media_items is tracked.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "media_items");
  }

  @Override
  public void clearAllTables() {
    // false matches the empty foreign-key set declared in onValidateSchema.
    super.performClear(false, "media_items");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the converters MediaDao_Impl needs, so Room can check they were supplied to the
    // builder.
    _typeConvertersMap.put(MediaDao.class, MediaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public MediaDao mediaDao() {
    // Fast path without locking once the DAO exists.
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        // Second check inside the lock, so concurrent first callers share one DAO instance.
        if(_mediaDao == null) {
          _mediaDao = new MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }
}
