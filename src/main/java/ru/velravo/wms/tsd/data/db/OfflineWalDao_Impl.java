/*
 * Implements OfflineWalDao with Room for the offline_wal table, a queue of recorded events that
 * each carry a sequence number and a status string. insert and markSynced run as write
 * transactions through CoroutinesRoom.execute, so the suspending caller resumes only after the
 * database work has been committed or rolled back. getPendingEvents reads the PENDING rows in
 * sequenceNo order. getPendingCountFlow emits the PENDING count again each time Room reports
 * offline_wal changed. markSynced sets status to SYNCED by id, and that removes those rows from
 * both the list and the count.
 */
package ru.velravo.wms.tsd.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineWalDao_Impl implements OfflineWalDao {
  // Shared database handle; every statement, transaction and invalidation-driven flow in this
  // class goes through it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert; it compiles the INSERT text below
  // and binds one entity's fields to its placeholders.
  private final EntityInsertionAdapter<LocalOfflineEvent> __insertionAdapterOfLocalOfflineEvent;

  public OfflineWalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalOfflineEvent = new EntityInsertionAdapter<LocalOfflineEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new row id instead of storing 0.
        return "INSERT OR REPLACE INTO `offline_wal` (`id`,`eventId`,`sequenceNo`,`action`,`payloadJson`,`status`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalOfflineEvent entity) {
        // Slot 1 feeds nullif(?, 0), so an entity with id 0 gets a fresh row id, while any other
        // id replaces the row holding that id because of INSERT OR REPLACE.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getEventId());
        statement.bindLong(3, entity.getSequenceNo());
        statement.bindString(4, entity.getAction());
        statement.bindString(5, entity.getPayloadJson());
        statement.bindString(6, entity.getStatus());
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
  }

  @Override
  public Object insert(final LocalOfflineEvent event,
      final Continuation<? super Long> $completion) {
    // The true flag makes Room run the callable as a write on its transaction dispatcher; the Long
    // row id becomes the result of the suspend call.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the insert back, so no partial row is kept.
        __db.beginTransaction();
        try {
          // Returns the SQLite row id of the new row; AppDatabaseTest relies on three inserts with
          // default ids yielding three distinct values.
          final Long _result = __insertionAdapterOfLocalOfflineEvent.insertAndReturnId(event);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSynced(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The IN list gets one placeholder per id, so the statement is built for each call and
        // not shared. An empty list gives "IN ()", which matches no rows.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE offline_wal SET status = 'SYNCED' WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Bind indices start at 1 and follow the list order of the appended placeholders; a null
        // element binds NULL, which equals no id in SQL, so that slot matches nothing.
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // The count of changed rows is discarded; ids missing from the table change nothing, and
          // rows already SYNCED are simply set to SYNCED again.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPendingEvents(final Continuation<? super List<LocalOfflineEvent>> $completion) {
    // Rows come back in sequenceNo order whatever their insertion order: sequence numbers inserted
    // as 3, 1, 2 are returned as 1, 2, 3.
    final String _sql = "SELECT * FROM offline_wal WHERE status = 'PENDING' ORDER BY sequenceNo ASC";
    // The query object comes from Room's pool and takes no arguments; it is released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag reads outside a transaction; the cancellation signal lets a cancelled
    // coroutine abort the running query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalOfflineEvent>>() {
      @Override
      @NonNull
      public List<LocalOfflineEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once before the loop; getColumnIndexOrThrow
          // throws if SELECT * lacks a column the entity needs.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfSequenceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNo");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized from the cursor's row count; with no pending rows the result is an empty list,
          // not null.
          final List<LocalOfflineEvent> _result = new ArrayList<LocalOfflineEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalOfflineEvent _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final long _tmpSequenceNo;
            _tmpSequenceNo = _cursor.getLong(_cursorIndexOfSequenceNo);
            final String _tmpAction;
            _tmpAction = _cursor.getString(_cursorIndexOfAction);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new LocalOfflineEvent(_tmpId,_tmpEventId,_tmpSequenceNo,_tmpAction,_tmpPayloadJson,_tmpStatus,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query returned to the pool even when reading a row
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> getPendingCountFlow() {
    final String _sql = "SELECT COUNT(*) FROM offline_wal WHERE status = 'PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the callable whenever offline_wal is invalidated, so each insert or markSynced
    // produces a new count; marking two of three pending rows gives a next emission of 1.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"offline_wal"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same query object serves every re-run of the flow, so it is released when the
        // callable is finalized rather than after each query.
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every column binds as a plain long or string.
    return Collections.emptyList();
  }
}
