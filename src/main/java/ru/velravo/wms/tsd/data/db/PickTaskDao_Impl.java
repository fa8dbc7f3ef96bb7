/*
 * Stores, changes and reads warehouse pick tasks in the pick_tasks table of a Room database,
 * backing the coroutine-based PickTaskDao interface. The three writes (insertAll, update, clear)
 * are suspending calls run through CoroutinesRoom.execute, and each runs inside its own
 * transaction. They use two adapters and a shared delete statement that the constructor builds
 * once and every call reuses. Reads map cursor columns by name into LocalPickTask objects.
 * getAllTasks returns a Flow that queries again whenever pick_tasks is invalidated, and
 * getTaskById is a one-shot lookup that yields null when no row matches.
 */
package ru.velravo.wms.tsd.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PickTaskDao_Impl implements PickTaskDao {
  // The database that every statement and transaction here runs against. Its invalidation tracking
  // makes the Flow from getAllTasks emit again after insertAll, update or clear change pick_tasks.
  private final RoomDatabase __db;

  // Turns each task into one INSERT OR REPLACE row. On a conflict with an existing row, SQLite
  // deletes that row and inserts the new one, so re-inserting a task that is already stored
  // overwrites it instead of aborting the batch.
  private final EntityInsertionAdapter<LocalPickTask> __insertionAdapterOfLocalPickTask;

  // Performs updates keyed by id. A task whose id has no row changes nothing and raises no error.
  // A constraint violation aborts the statement, and the exception leaves the surrounding
  // transaction unmarked, so it rolls back.
  private final EntityDeletionOrUpdateAdapter<LocalPickTask> __updateAdapterOfLocalPickTask;

  // The DELETE statement reused by every clear call. Each acquire must be paired with a release,
  // or the shared slot stays taken and later calls compile a fresh statement.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PickTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalPickTask = new EntityInsertionAdapter<LocalPickTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order in this list must match the bind indexes 1 to 12 below. Adding or
        // moving a column means changing both places.
        return "INSERT OR REPLACE INTO `pick_tasks` (`id`,`waveId`,`orderNumber`,`locationCode`,`locationBarcode`,`itemSku`,`itemName`,`itemBarcode`,`qty`,`pickedQty`,`sequenceNo`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalPickTask entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getWaveId());
        statement.bindString(3, entity.getOrderNumber());
        statement.bindString(4, entity.getLocationCode());
        statement.bindString(5, entity.getLocationBarcode());
        statement.bindString(6, entity.getItemSku());
        statement.bindString(7, entity.getItemName());
        statement.bindString(8, entity.getItemBarcode());
        // qty and pickedQty are bound as doubles, so fractional amounts such as 2.5 are stored as
        // they are.
        statement.bindDouble(9, entity.getQty());
        statement.bindDouble(10, entity.getPickedQty());
        statement.bindLong(11, entity.getSequenceNo());
        statement.bindString(12, entity.getStatus());
      }
    };
    this.__updateAdapterOfLocalPickTask = new EntityDeletionOrUpdateAdapter<LocalPickTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The statement has thirteen placeholders: twelve new column values, then the id in the
        // WHERE clause.
        return "UPDATE OR ABORT `pick_tasks` SET `id` = ?,`waveId` = ?,`orderNumber` = ?,`locationCode` = ?,`locationBarcode` = ?,`itemSku` = ?,`itemName` = ?,`itemBarcode` = ?,`qty` = ?,`pickedQty` = ?,`sequenceNo` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalPickTask entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getWaveId());
        statement.bindString(3, entity.getOrderNumber());
        statement.bindString(4, entity.getLocationCode());
        statement.bindString(5, entity.getLocationBarcode());
        statement.bindString(6, entity.getItemSku());
        statement.bindString(7, entity.getItemName());
        statement.bindString(8, entity.getItemBarcode());
        statement.bindDouble(9, entity.getQty());
        statement.bindDouble(10, entity.getPickedQty());
        statement.bindLong(11, entity.getSequenceNo());
        statement.bindString(12, entity.getStatus());
        // The WHERE id comes from the same entity as index 1. The matched row is therefore the one
        // whose id equals task.getId(), so this update cannot move a task to a different id.
        statement.bindString(13, entity.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every row is removed. Flow collectors of getAllTasks then
        // receive an empty list.
        final String _query = "DELETE FROM pick_tasks";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<LocalPickTask> tasks,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this call as a transaction. The callable runs off the caller's thread,
    // and the coroutine suspends until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction wraps the whole list. If the 30th of 50 tasks fails to insert, none of
        // the 50 stay in the table.
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocalPickTask.insert(tasks);
          // This line is reached only when every insert succeeded. endTransaction in the finally
          // block rolls back when this mark is missing.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final LocalPickTask task, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction means a failed update leaves the row as it was, and observers see at
        // most one change.
        __db.beginTransaction();
        try {
          __updateAdapterOfLocalPickTask.handle(task);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins. The outer finally returns it
        // even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the full task list again whenever pick_tasks changes; tasks with equal sequenceNo
  // come in no fixed order.
  @Override
  public Flow<List<LocalPickTask>> getAllTasks() {
    final String _sql = "SELECT * FROM pick_tasks ORDER BY sequenceNo ASC";
    // There are no bind arguments, so the query is built with zero placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable is re-run on every change to the listed table, and each result is emitted as a
    // new list. The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pick_tasks"}, new Callable<List<LocalPickTask>>() {
      @Override
      @NonNull
      public List<LocalPickTask> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWaveId = CursorUtil.getColumnIndexOrThrow(_cursor, "waveId");
          final int _cursorIndexOfOrderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
          final int _cursorIndexOfLocationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "locationCode");
          final int _cursorIndexOfLocationBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "locationBarcode");
          final int _cursorIndexOfItemSku = CursorUtil.getColumnIndexOrThrow(_cursor, "itemSku");
          final int _cursorIndexOfItemName = CursorUtil.getColumnIndexOrThrow(_cursor, "itemName");
          final int _cursorIndexOfItemBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "itemBarcode");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfPickedQty = CursorUtil.getColumnIndexOrThrow(_cursor, "pickedQty");
          final int _cursorIndexOfSequenceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // The list is presized from the row count. An empty table gives an empty list, never
          // null.
          final List<LocalPickTask> _result = new ArrayList<LocalPickTask>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalPickTask _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpWaveId;
            _tmpWaveId = _cursor.getString(_cursorIndexOfWaveId);
            final String _tmpOrderNumber;
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber);
            final String _tmpLocationCode;
            _tmpLocationCode = _cursor.getString(_cursorIndexOfLocationCode);
            final String _tmpLocationBarcode;
            _tmpLocationBarcode = _cursor.getString(_cursorIndexOfLocationBarcode);
            final String _tmpItemSku;
            _tmpItemSku = _cursor.getString(_cursorIndexOfItemSku);
            final String _tmpItemName;
            _tmpItemName = _cursor.getString(_cursorIndexOfItemName);
            final String _tmpItemBarcode;
            _tmpItemBarcode = _cursor.getString(_cursorIndexOfItemBarcode);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final double _tmpPickedQty;
            _tmpPickedQty = _cursor.getDouble(_cursorIndexOfPickedQty);
            final int _tmpSequenceNo;
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _item = new LocalPickTask(_tmpId,_tmpWaveId,_tmpOrderNumber,_tmpLocationCode,_tmpLocationBarcode,_tmpItemSku,_tmpItemName,_tmpItemBarcode,_tmpQty,_tmpPickedQty,_tmpSequenceNo,_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when the callable is garbage collected, because the Flow
      // re-runs the same query on each table change. Releasing it after the first run would break
      // later emissions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getTaskById(final String id, final Continuation<? super LocalPickTask> $completion) {
    // LIMIT 1 stops the scan at the first match, since one id addresses at most one row.
    final String _sql = "SELECT * FROM pick_tasks WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal lets a cancelled coroutine abort the running query instead of waiting for it to
    // finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalPickTask>() {
      @Override
      @Nullable
      public LocalPickTask call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWaveId = CursorUtil.getColumnIndexOrThrow(_cursor, "waveId");
          final int _cursorIndexOfOrderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
          final int _cursorIndexOfLocationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "locationCode");
          final int _cursorIndexOfLocationBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "locationBarcode");
          final int _cursorIndexOfItemSku = CursorUtil.getColumnIndexOrThrow(_cursor, "itemSku");
          final int _cursorIndexOfItemName = CursorUtil.getColumnIndexOrThrow(_cursor, "itemName");
          final int _cursorIndexOfItemBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "itemBarcode");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfPickedQty = CursorUtil.getColumnIndexOrThrow(_cursor, "pickedQty");
          final int _cursorIndexOfSequenceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final LocalPickTask _result;
          // moveToFirst returns false on an empty cursor. That is the only path to the null
          // result, so callers must handle a missing task.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpWaveId;
            _tmpWaveId = _cursor.getString(_cursorIndexOfWaveId);
            final String _tmpOrderNumber;
            _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber);
            final String _tmpLocationCode;
            _tmpLocationCode = _cursor.getString(_cursorIndexOfLocationCode);
            final String _tmpLocationBarcode;
            _tmpLocationBarcode = _cursor.getString(_cursorIndexOfLocationBarcode);
            final String _tmpItemSku;
            _tmpItemSku = _cursor.getString(_cursorIndexOfItemSku);
            final String _tmpItemName;
            _tmpItemName = _cursor.getString(_cursorIndexOfItemName);
            final String _tmpItemBarcode;
            _tmpItemBarcode = _cursor.getString(_cursorIndexOfItemBarcode);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final double _tmpPickedQty;
            _tmpPickedQty = _cursor.getDouble(_cursorIndexOfPickedQty);
            final int _tmpSequenceNo;
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result = new LocalPickTask(_tmpId,_tmpWaveId,_tmpOrderNumber,_tmpLocationCode,_tmpLocationBarcode,_tmpItemSku,_tmpItemName,_tmpItemBarcode,_tmpQty,_tmpPickedQty,_tmpSequenceNo,_tmpStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query runs exactly once here, so the statement is returned to the pool as soon as
          // the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column is read and written as a plain string, double or
  // integer, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
