/*
 * Maps rows of the `media_items` table to and from `MediaItemDb` objects, implementing the
 * `MediaDao` contract on top of a Room database. The constructor builds four reusable statement
 * adapters for insert-or-ignore, delete, update and upsert; the write methods hand an entity to
 * one of them inside a suspending Room call that runs the work in a transaction. The query methods
 * prepare their own SQL, bind a single text argument, find each column's index by name and copy
 * every row into a new `MediaItemDb` through its 15-argument constructor. Each method returns its
 * result through the supplied `Continuation` rather than blocking the caller.
 */
package com.torlelor.android.plus.shared.data.database.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.torlelor.android.plus.shared.data.database.entities.MediaItemDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds no mutable state beyond the adapters built once in the constructor, so one instance can
 * serve any number of calls; every method acquires its own connection from `__db` through
 * `DBUtil`.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class MediaDao_Impl implements MediaDao {
  // Database that supplies the connections for every operation in this class; it is fixed at
  // construction.
  private final RoomDatabase __db;

  // Writes whole entities with `INSERT OR IGNORE`, so an entity whose row would break a constraint
  // is dropped rather than failing the batch.
  private final EntityInsertAdapter<MediaItemDb> __insertAdapterOfMediaItemDb;

  // Deletes by `id` only; every other field of the passed entity is ignored.
  private final EntityDeleteOrUpdateAdapter<MediaItemDb> __deleteAdapterOfMediaItemDb;

  // Rewrites all 15 columns of the row whose `id` matches the entity's `id`.
  private final EntityDeleteOrUpdateAdapter<MediaItemDb> __updateAdapterOfMediaItemDb;

  // Combines a plain insert with an update so one call can either create or overwrite a row.
  private final EntityUpsertAdapter<MediaItemDb> __upsertAdapterOfMediaItemDb;

  // Builds the SQL text and binding logic for each adapter once, so the write methods only supply
  // a connection and an entity.
  public MediaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Each column name in the INSERT list is paired with a `?` by position, so `bind` must fill
    // positions 1 to 15 in exactly this order.
    this.__insertAdapterOfMediaItemDb = new EntityInsertAdapter<MediaItemDb>() {
      @Override
      protected @NonNull String createQuery() {
        // Under `OR IGNORE`, SQLite skips a row that would violate a constraint, such as a
        // repeated key, without raising an error, and the other rows in the same call still go in.
        return "INSERT OR IGNORE INTO `media_items` (`id`,`title`,`subtitleData`,`progressSubtitle`,`mediaUrlData`,`artworkUri`,`tabNameData`,`parentKeyData`,`flagData`,`isFavorite`,`progress`,`lastPlaybackTimestamp`,`durationData`,`publishedData`,`showEpisodeCategoryData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 15 placeholders from the entity's getters; each text column binds SQL NULL when
      // its getter returns null, because `bindText` needs a non-null value.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MediaItemDb entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getSubtitleData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSubtitleData());
        }
        if (entity.getProgressSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getProgressSubtitle());
        }
        if (entity.getMediaUrlData() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMediaUrlData());
        }
        if (entity.getArtworkUri() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getArtworkUri());
        }
        if (entity.getTabNameData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTabNameData());
        }
        if (entity.getParentKeyData() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getParentKeyData());
        }
        // Numeric fields are primitives, so they always bind as integers and never as NULL.
        statement.bindLong(9, entity.getFlagData());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // readers below treat any nonzero value as true.
        final int _tmp = entity.isFavorite() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getProgress());
        statement.bindLong(12, entity.getLastPlaybackTimestamp());
        statement.bindLong(13, entity.getDurationData());
        statement.bindLong(14, entity.getPublishedData());
        if (entity.getShowEpisodeCategoryData() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getShowEpisodeCategoryData());
        }
      }
    };
    // Position 1 is the only placeholder, so `bind` needs nothing but the entity's `id`.
    this.__deleteAdapterOfMediaItemDb = new EntityDeleteOrUpdateAdapter<MediaItemDb>() {
      @Override
      protected @NonNull String createQuery() {
        // With a null `id` the bound NULL never equals any stored value under `=`, so no row is
        // deleted.
        return "DELETE FROM `media_items` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MediaItemDb entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
      }
    };
    // Binds 16 placeholders: the 15 new column values followed by the `id` that picks the row to
    // change.
    this.__updateAdapterOfMediaItemDb = new EntityDeleteOrUpdateAdapter<MediaItemDb>() {
      @Override
      protected @NonNull String createQuery() {
        // `OR ABORT` makes a constraint violation fail the statement with an error instead of
        // skipping it, so a conflicting update reaches the caller as an exception.
        return "UPDATE OR ABORT `media_items` SET `id` = ?,`title` = ?,`subtitleData` = ?,`progressSubtitle` = ?,`mediaUrlData` = ?,`artworkUri` = ?,`tabNameData` = ?,`parentKeyData` = ?,`flagData` = ?,`isFavorite` = ?,`progress` = ?,`lastPlaybackTimestamp` = ?,`durationData` = ?,`publishedData` = ?,`showEpisodeCategoryData` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MediaItemDb entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getSubtitleData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSubtitleData());
        }
        if (entity.getProgressSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getProgressSubtitle());
        }
        if (entity.getMediaUrlData() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMediaUrlData());
        }
        if (entity.getArtworkUri() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getArtworkUri());
        }
        if (entity.getTabNameData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTabNameData());
        }
        if (entity.getParentKeyData() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getParentKeyData());
        }
        statement.bindLong(9, entity.getFlagData());
        final int _tmp = entity.isFavorite() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getProgress());
        statement.bindLong(12, entity.getLastPlaybackTimestamp());
        statement.bindLong(13, entity.getDurationData());
        statement.bindLong(14, entity.getPublishedData());
        if (entity.getShowEpisodeCategoryData() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getShowEpisodeCategoryData());
        }
        // Position 16 is the WHERE value; it repeats the entity's own `id`, so the row is found by
        // its current id and that id is written back unchanged.
        if (entity.getId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getId());
        }
      }
    };
    // The upsert adapter runs the insert first and, when the insert fails on a unique constraint,
    // runs the update on the same entity instead.
    this.__upsertAdapterOfMediaItemDb = new EntityUpsertAdapter<MediaItemDb>(new EntityInsertAdapter<MediaItemDb>() {
      @Override
      protected @NonNull String createQuery() {
        // This INSERT deliberately carries no `OR IGNORE`, because the upsert relies on the
        // conflict being raised as an error so that it can switch to the update.
        return "INSERT INTO `media_items` (`id`,`title`,`subtitleData`,`progressSubtitle`,`mediaUrlData`,`artworkUri`,`tabNameData`,`parentKeyData`,`flagData`,`isFavorite`,`progress`,`lastPlaybackTimestamp`,`durationData`,`publishedData`,`showEpisodeCategoryData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MediaItemDb entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getSubtitleData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSubtitleData());
        }
        if (entity.getProgressSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getProgressSubtitle());
        }
        if (entity.getMediaUrlData() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMediaUrlData());
        }
        if (entity.getArtworkUri() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getArtworkUri());
        }
        if (entity.getTabNameData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTabNameData());
        }
        if (entity.getParentKeyData() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getParentKeyData());
        }
        statement.bindLong(9, entity.getFlagData());
        final int _tmp = entity.isFavorite() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getProgress());
        statement.bindLong(12, entity.getLastPlaybackTimestamp());
        statement.bindLong(13, entity.getDurationData());
        statement.bindLong(14, entity.getPublishedData());
        if (entity.getShowEpisodeCategoryData() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getShowEpisodeCategoryData());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<MediaItemDb>() {
      @Override
      protected @NonNull String createQuery() {
        // With no conflict clause this UPDATE uses SQLite's default ABORT behaviour, matching the
        // `OR ABORT` statement used by `updateMediaItem`.
        return "UPDATE `media_items` SET `id` = ?,`title` = ?,`subtitleData` = ?,`progressSubtitle` = ?,`mediaUrlData` = ?,`artworkUri` = ?,`tabNameData` = ?,`parentKeyData` = ?,`flagData` = ?,`isFavorite` = ?,`progress` = ?,`lastPlaybackTimestamp` = ?,`durationData` = ?,`publishedData` = ?,`showEpisodeCategoryData` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MediaItemDb entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getSubtitleData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSubtitleData());
        }
        if (entity.getProgressSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getProgressSubtitle());
        }
        if (entity.getMediaUrlData() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMediaUrlData());
        }
        if (entity.getArtworkUri() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getArtworkUri());
        }
        if (entity.getTabNameData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTabNameData());
        }
        if (entity.getParentKeyData() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getParentKeyData());
        }
        statement.bindLong(9, entity.getFlagData());
        final int _tmp = entity.isFavorite() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getProgress());
        statement.bindLong(12, entity.getLastPlaybackTimestamp());
        statement.bindLong(13, entity.getDurationData());
        statement.bindLong(14, entity.getPublishedData());
        if (entity.getShowEpisodeCategoryData() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getShowEpisodeCategoryData());
        }
        // Same WHERE binding as the update adapter: the entity's `id` selects the row it came
        // from.
        if (entity.getId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getId());
        }
      }
    });
  }

  // Inserts every element of the array through the insert-or-ignore adapter; an element whose row
  // conflicts is skipped while the rest are written.
  @Override
  public Object addMediaItems(final MediaItemDb[] items,
      final Continuation<? super Unit> $completion) {
    // Fails before any database work when the array itself is null.
    if (items == null) throw new NullPointerException();
    // In these `performSuspending` calls, the `false, true` arguments ask for a writable
    // connection with the block wrapped in a transaction, so a failure partway through a batch
    // rolls back all of its rows.
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          // The adapter binds and executes the statement once per array element; an empty array
          // runs no statement and still completes with `Unit`.
          __insertAdapterOfMediaItemDb.insert(_connection, items);
          return Unit.INSTANCE;
        }, $completion);
  }

  // Deletes the row whose `id` equals the given item's `id`; when no row matches, nothing changes
  // and no error is raised.
  @Override
  public Object removeMediaItem(final MediaItemDb favoriteItem,
      final Continuation<? super Unit> $completion) {
    // Rejects a null entity up front, because the adapter would otherwise dereference it inside
    // the transaction.
    if (favoriteItem == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          __deleteAdapterOfMediaItemDb.handle(_connection, favoriteItem);
          return Unit.INSTANCE;
        }, $completion);
  }

  // Overwrites the stored row that has the same `id` with every field of `itemDb`; when no row
  // matches, the update touches nothing.
  @Override
  public Object updateMediaItem(final MediaItemDb itemDb,
      final Continuation<? super Unit> $completion) {
    if (itemDb == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          __updateAdapterOfMediaItemDb.handle(_connection, itemDb);
          return Unit.INSTANCE;
        }, $completion);
  }

  // Runs the interface's default method body for this operation inside one transaction, so every
  // DAO call that body makes on this instance commits or rolls back together.
  @Override
  public Object updateMediaItemProgress(final MediaItemDb itemDb,
      final Continuation<? super Unit> $completion) {
    // `itemDb` is passed through without a null check here, so how null is handled depends on the
    // default implementation.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> MediaDao.DefaultImpls.updateMediaItemProgress(MediaDao_Impl.this, itemDb, __cont), $completion);
  }

  // Writes `itemDb` whether or not a row with its key already exists: a new id is inserted, while
  // an existing id is rewritten through the update statement.
  @Override
  public Object upsertMediaItem(final MediaItemDb itemDb,
      final Continuation<? super Unit> $completion) {
    if (itemDb == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          __upsertAdapterOfMediaItemDb.upsert(_connection, itemDb);
          return Unit.INSTANCE;
        }, $completion);
  }

  // Returns the favourite items of one tab, oldest playback first; when nothing matches, the list
  // is empty rather than null.
  @Override
  public Object getFavorites(final String tab,
      final Continuation<? super List<MediaItemDb>> $completion) {
    // `==` is SQLite's equality operator, so only rows storing exactly 1 count as favourites here,
    // while a row storing 2 would be left out even though the readers below map it to true.
    final String _sql = "SELECT * FROM media_items WHERE isFavorite == 1 AND tabNameData = ? ORDER BY lastPlaybackTimestamp";
    return DBUtil.performSuspending(__db, true, false,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            // Binding NULL when `tab` is null makes `tabNameData = NULL` false for every row, so a
            // null tab always yields an empty list.
            if (tab == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, tab);
            }
            // Looking columns up by name keeps the mapping correct whatever order `SELECT *`
            // returns them in; a missing column throws before any row is read.
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
            final int _columnIndexOfSubtitleData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitleData");
            final int _columnIndexOfProgressSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progressSubtitle");
            final int _columnIndexOfMediaUrlData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaUrlData");
            final int _columnIndexOfArtworkUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artworkUri");
            final int _columnIndexOfTabNameData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tabNameData");
            final int _columnIndexOfParentKeyData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentKeyData");
            final int _columnIndexOfFlagData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flagData");
            final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFavorite");
            final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
            final int _columnIndexOfLastPlaybackTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastPlaybackTimestamp");
            final int _columnIndexOfDurationData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationData");
            final int _columnIndexOfPublishedData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publishedData");
            final int _columnIndexOfShowEpisodeCategoryData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "showEpisodeCategoryData");
            final List<MediaItemDb> _result = new ArrayList<MediaItemDb>();
            // `step()` moves to the next result row and returns false once the rows run out, so
            // the loop reads each matching row exactly once.
            while (_stmt.step()) {
              final MediaItemDb _item;
              final String _tmpId;
              if (_stmt.isNull(_columnIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = _stmt.getText(_columnIndexOfId);
              }
              final String _tmpTitle;
              if (_stmt.isNull(_columnIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _stmt.getText(_columnIndexOfTitle);
              }
              final String _tmpSubtitleData;
              if (_stmt.isNull(_columnIndexOfSubtitleData)) {
                _tmpSubtitleData = null;
              } else {
                _tmpSubtitleData = _stmt.getText(_columnIndexOfSubtitleData);
              }
              final String _tmpProgressSubtitle;
              if (_stmt.isNull(_columnIndexOfProgressSubtitle)) {
                _tmpProgressSubtitle = null;
              } else {
                _tmpProgressSubtitle = _stmt.getText(_columnIndexOfProgressSubtitle);
              }
              final String _tmpMediaUrlData;
              if (_stmt.isNull(_columnIndexOfMediaUrlData)) {
                _tmpMediaUrlData = null;
              } else {
                _tmpMediaUrlData = _stmt.getText(_columnIndexOfMediaUrlData);
              }
              final String _tmpArtworkUri;
              if (_stmt.isNull(_columnIndexOfArtworkUri)) {
                _tmpArtworkUri = null;
              } else {
                _tmpArtworkUri = _stmt.getText(_columnIndexOfArtworkUri);
              }
              final String _tmpTabNameData;
              if (_stmt.isNull(_columnIndexOfTabNameData)) {
                _tmpTabNameData = null;
              } else {
                _tmpTabNameData = _stmt.getText(_columnIndexOfTabNameData);
              }
              final String _tmpParentKeyData;
              if (_stmt.isNull(_columnIndexOfParentKeyData)) {
                _tmpParentKeyData = null;
              } else {
                _tmpParentKeyData = _stmt.getText(_columnIndexOfParentKeyData);
              }
              final int _tmpFlagData;
              // The stored integer is read as a long and narrowed to the entity's `int` field.
              _tmpFlagData = (int) (_stmt.getLong(_columnIndexOfFlagData));
              final boolean _tmpIsFavorite;
              final int _tmp;
              _tmp = (int) (_stmt.getLong(_columnIndexOfIsFavorite));
              // Any nonzero stored value becomes true, for example 1 or 2, and only 0 becomes
              // false.
              _tmpIsFavorite = _tmp != 0;
              final long _tmpProgress;
              _tmpProgress = _stmt.getLong(_columnIndexOfProgress);
              final long _tmpLastPlaybackTimestamp;
              _tmpLastPlaybackTimestamp = _stmt.getLong(_columnIndexOfLastPlaybackTimestamp);
              final long _tmpDurationData;
              _tmpDurationData = _stmt.getLong(_columnIndexOfDurationData);
              final long _tmpPublishedData;
              _tmpPublishedData = _stmt.getLong(_columnIndexOfPublishedData);
              final String _tmpShowEpisodeCategoryData;
              if (_stmt.isNull(_columnIndexOfShowEpisodeCategoryData)) {
                _tmpShowEpisodeCategoryData = null;
              } else {
                _tmpShowEpisodeCategoryData = _stmt.getText(_columnIndexOfShowEpisodeCategoryData);
              }
              // The constructor arguments follow the table's column order, the same order the
              // insert and update statements bind.
              _item = new MediaItemDb(_tmpId,_tmpTitle,_tmpSubtitleData,_tmpProgressSubtitle,_tmpMediaUrlData,_tmpArtworkUri,_tmpTabNameData,_tmpParentKeyData,_tmpFlagData,_tmpIsFavorite,_tmpProgress,_tmpLastPlaybackTimestamp,_tmpDurationData,_tmpPublishedData,_tmpShowEpisodeCategoryData);
              _result.add(_item);
            }
            return _result;
          } finally {
            // Closing in `finally` frees the prepared statement even when a column lookup or a
            // read throws.
            _stmt.close();
          }
        }, $completion);
  }

  // Lists up to 25 items of one tab whose progress has reached the threshold, newest playback
  // first.
  @Override
  public Object getRecentlyPlayed(final String tab,
      final Continuation<? super List<MediaItemDb>> $completion) {
    // For example, a row with progress 4999 is left out and one with 5000 is kept; among 30
    // qualifying rows only the 25 with the largest `lastPlaybackTimestamp` come back. The
    // surrounding newlines and spaces do not affect the SQL.
    final String _sql = "\n"
            + "        SELECT * FROM media_items \n"
            + "            WHERE progress >= 5000 AND tabNameData = ?\n"
            + "            ORDER BY lastPlaybackTimestamp \n"
            + "            DESC LIMIT 25\n"
            + "        ";
    return DBUtil.performSuspending(__db, true, false,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            // As in `getFavorites`, a null `tab` matches no row, so the result is an empty list.
            if (tab == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, tab);
            }
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
            final int _columnIndexOfSubtitleData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitleData");
            final int _columnIndexOfProgressSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progressSubtitle");
            final int _columnIndexOfMediaUrlData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaUrlData");
            final int _columnIndexOfArtworkUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artworkUri");
            final int _columnIndexOfTabNameData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tabNameData");
            final int _columnIndexOfParentKeyData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentKeyData");
            final int _columnIndexOfFlagData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flagData");
            final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFavorite");
            final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
            final int _columnIndexOfLastPlaybackTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastPlaybackTimestamp");
            final int _columnIndexOfDurationData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationData");
            final int _columnIndexOfPublishedData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publishedData");
            final int _columnIndexOfShowEpisodeCategoryData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "showEpisodeCategoryData");
            final List<MediaItemDb> _result = new ArrayList<MediaItemDb>();
            while (_stmt.step()) {
              final MediaItemDb _item;
              final String _tmpId;
              if (_stmt.isNull(_columnIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = _stmt.getText(_columnIndexOfId);
              }
              final String _tmpTitle;
              if (_stmt.isNull(_columnIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _stmt.getText(_columnIndexOfTitle);
              }
              final String _tmpSubtitleData;
              if (_stmt.isNull(_columnIndexOfSubtitleData)) {
                _tmpSubtitleData = null;
              } else {
                _tmpSubtitleData = _stmt.getText(_columnIndexOfSubtitleData);
              }
              final String _tmpProgressSubtitle;
              if (_stmt.isNull(_columnIndexOfProgressSubtitle)) {
                _tmpProgressSubtitle = null;
              } else {
                _tmpProgressSubtitle = _stmt.getText(_columnIndexOfProgressSubtitle);
              }
              final String _tmpMediaUrlData;
              if (_stmt.isNull(_columnIndexOfMediaUrlData)) {
                _tmpMediaUrlData = null;
              } else {
                _tmpMediaUrlData = _stmt.getText(_columnIndexOfMediaUrlData);
              }
              final String _tmpArtworkUri;
              if (_stmt.isNull(_columnIndexOfArtworkUri)) {
                _tmpArtworkUri = null;
              } else {
                _tmpArtworkUri = _stmt.getText(_columnIndexOfArtworkUri);
              }
              final String _tmpTabNameData;
              if (_stmt.isNull(_columnIndexOfTabNameData)) {
                _tmpTabNameData = null;
              } else {
                _tmpTabNameData = _stmt.getText(_columnIndexOfTabNameData);
              }
              final String _tmpParentKeyData;
              if (_stmt.isNull(_columnIndexOfParentKeyData)) {
                _tmpParentKeyData = null;
              } else {
                _tmpParentKeyData = _stmt.getText(_columnIndexOfParentKeyData);
              }
              final int _tmpFlagData;
              _tmpFlagData = (int) (_stmt.getLong(_columnIndexOfFlagData));
              final boolean _tmpIsFavorite;
              final int _tmp;
              _tmp = (int) (_stmt.getLong(_columnIndexOfIsFavorite));
              _tmpIsFavorite = _tmp != 0;
              final long _tmpProgress;
              _tmpProgress = _stmt.getLong(_columnIndexOfProgress);
              final long _tmpLastPlaybackTimestamp;
              _tmpLastPlaybackTimestamp = _stmt.getLong(_columnIndexOfLastPlaybackTimestamp);
              final long _tmpDurationData;
              _tmpDurationData = _stmt.getLong(_columnIndexOfDurationData);
              final long _tmpPublishedData;
              _tmpPublishedData = _stmt.getLong(_columnIndexOfPublishedData);
              final String _tmpShowEpisodeCategoryData;
              if (_stmt.isNull(_columnIndexOfShowEpisodeCategoryData)) {
                _tmpShowEpisodeCategoryData = null;
              } else {
                _tmpShowEpisodeCategoryData = _stmt.getText(_columnIndexOfShowEpisodeCategoryData);
              }
              _item = new MediaItemDb(_tmpId,_tmpTitle,_tmpSubtitleData,_tmpProgressSubtitle,_tmpMediaUrlData,_tmpArtworkUri,_tmpTabNameData,_tmpParentKeyData,_tmpFlagData,_tmpIsFavorite,_tmpProgress,_tmpLastPlaybackTimestamp,_tmpDurationData,_tmpPublishedData,_tmpShowEpisodeCategoryData);
              _result.add(_item);
            }
            return _result;
          } finally {
            _stmt.close();
          }
        }, $completion);
  }

  // Loads one item by `id`, or null when no row has that id.
  @Override
  public Object getMediaItemById(final String mediaId,
      final Continuation<? super MediaItemDb> $completion) {
    final String _sql = "SELECT * FROM media_items WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            // A null `mediaId` binds NULL, which `id = ?` never matches, so the method returns
            // null.
            if (mediaId == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, mediaId);
            }
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
            final int _columnIndexOfSubtitleData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subtitleData");
            final int _columnIndexOfProgressSubtitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progressSubtitle");
            final int _columnIndexOfMediaUrlData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaUrlData");
            final int _columnIndexOfArtworkUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artworkUri");
            final int _columnIndexOfTabNameData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tabNameData");
            final int _columnIndexOfParentKeyData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentKeyData");
            final int _columnIndexOfFlagData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flagData");
            final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFavorite");
            final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
            final int _columnIndexOfLastPlaybackTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastPlaybackTimestamp");
            final int _columnIndexOfDurationData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationData");
            final int _columnIndexOfPublishedData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publishedData");
            final int _columnIndexOfShowEpisodeCategoryData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "showEpisodeCategoryData");
            final MediaItemDb _result;
            // Only the first row is read; any further rows with the same id would be ignored.
            if (_stmt.step()) {
              final String _tmpId;
              if (_stmt.isNull(_columnIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = _stmt.getText(_columnIndexOfId);
              }
              final String _tmpTitle;
              if (_stmt.isNull(_columnIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _stmt.getText(_columnIndexOfTitle);
              }
              final String _tmpSubtitleData;
              if (_stmt.isNull(_columnIndexOfSubtitleData)) {
                _tmpSubtitleData = null;
              } else {
                _tmpSubtitleData = _stmt.getText(_columnIndexOfSubtitleData);
              }
              final String _tmpProgressSubtitle;
              if (_stmt.isNull(_columnIndexOfProgressSubtitle)) {
                _tmpProgressSubtitle = null;
              } else {
                _tmpProgressSubtitle = _stmt.getText(_columnIndexOfProgressSubtitle);
              }
              final String _tmpMediaUrlData;
              if (_stmt.isNull(_columnIndexOfMediaUrlData)) {
                _tmpMediaUrlData = null;
              } else {
                _tmpMediaUrlData = _stmt.getText(_columnIndexOfMediaUrlData);
              }
              final String _tmpArtworkUri;
              if (_stmt.isNull(_columnIndexOfArtworkUri)) {
                _tmpArtworkUri = null;
              } else {
                _tmpArtworkUri = _stmt.getText(_columnIndexOfArtworkUri);
              }
              final String _tmpTabNameData;
              if (_stmt.isNull(_columnIndexOfTabNameData)) {
                _tmpTabNameData = null;
              } else {
                _tmpTabNameData = _stmt.getText(_columnIndexOfTabNameData);
              }
              final String _tmpParentKeyData;
              if (_stmt.isNull(_columnIndexOfParentKeyData)) {
                _tmpParentKeyData = null;
              } else {
                _tmpParentKeyData = _stmt.getText(_columnIndexOfParentKeyData);
              }
              final int _tmpFlagData;
              _tmpFlagData = (int) (_stmt.getLong(_columnIndexOfFlagData));
              final boolean _tmpIsFavorite;
              final int _tmp;
              _tmp = (int) (_stmt.getLong(_columnIndexOfIsFavorite));
              _tmpIsFavorite = _tmp != 0;
              final long _tmpProgress;
              _tmpProgress = _stmt.getLong(_columnIndexOfProgress);
              final long _tmpLastPlaybackTimestamp;
              _tmpLastPlaybackTimestamp = _stmt.getLong(_columnIndexOfLastPlaybackTimestamp);
              final long _tmpDurationData;
              _tmpDurationData = _stmt.getLong(_columnIndexOfDurationData);
              final long _tmpPublishedData;
              _tmpPublishedData = _stmt.getLong(_columnIndexOfPublishedData);
              final String _tmpShowEpisodeCategoryData;
              if (_stmt.isNull(_columnIndexOfShowEpisodeCategoryData)) {
                _tmpShowEpisodeCategoryData = null;
              } else {
                _tmpShowEpisodeCategoryData = _stmt.getText(_columnIndexOfShowEpisodeCategoryData);
              }
              _result = new MediaItemDb(_tmpId,_tmpTitle,_tmpSubtitleData,_tmpProgressSubtitle,_tmpMediaUrlData,_tmpArtworkUri,_tmpTabNameData,_tmpParentKeyData,_tmpFlagData,_tmpIsFavorite,_tmpProgress,_tmpLastPlaybackTimestamp,_tmpDurationData,_tmpPublishedData,_tmpShowEpisodeCategoryData);
            } else {
              // An empty result maps to null rather than an exception, so callers must handle a
              // missing item.
              _result = null;
            }
            return _result;
          } finally {
            _stmt.close();
          }
        }, $completion);
  }

  // Reports a row's favourite flag as a three-way result: true, false, or null when the id is
  // absent.
  @Override
  public Object isItemFavorite(final String id,
      final Continuation<? super Boolean> $completion) {
    // SQLite matches table names without regard to case, so `MEDIA_ITEMS` names the same table as
    // `media_items`.
    final String _sql = "SELECT isFavorite FROM MEDIA_ITEMS WHERE id =?";
    return DBUtil.performSuspending(__db, true, false,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            if (id == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, id);
            }
            final Boolean _result;
            if (_stmt.step()) {
              final Integer _tmp;
              // Index 0 is used directly because the query selects just one column.
              if (_stmt.isNull(0)) {
                _tmp = null;
              } else {
                _tmp = (int) (_stmt.getLong(0));
              }
              // A stored NULL or a missing row both give null, a nonzero value gives true and 0
              // gives false.
              _result = _tmp == null ? null : _tmp != 0;
            } else {
              _result = null;
            }
            return _result;
          } finally {
            _stmt.close();
          }
        }, $completion);
  }

  // Marks one row as favourite and returns how many rows the update touched.
  @Override
  public Object addFavorite(final String mediaItemId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE media_items SET isFavorite = 1 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            // A null id binds NULL, which matches no row, so the update changes nothing and the
            // method returns 0.
            if (mediaItemId == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, mediaItemId);
            }
            // An UPDATE yields no result rows, so one `step()` runs it to completion.
            _stmt.step();
            // Reads SQLite's change count for the statement just run: 1 when the id exists, even
            // if the row was already a favourite, and 0 when it does not.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
          } finally {
            _stmt.close();
          }
        }, $completion);
  }

  // Clears the favourite flag of one row and returns the number of rows the update touched, with
  // the same counting as `addFavorite`.
  @Override
  public Object removeFavorite(final String mediaItemId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE media_items SET isFavorite = 0 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true,
        (_connection) -> {
          final SQLiteStatement _stmt = _connection.prepare(_sql);
          try {
            if (mediaItemId == null) {
              _stmt.bindNull(1);
            } else {
              _stmt.bindText(1, mediaItemId);
            }
            _stmt.step();
            // Returns 0 when no row has the given id, so callers can tell a missing item from a
            // cleared one.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
          } finally {
            _stmt.close();
          }
        }, $completion);
  }

  // Returns an empty list because every column here maps straight to text or an integer, so this
  // class uses no type converter classes.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
