/*
 * Room database for two tables, pick_tasks and offline_wal, at schema version 1 with no
 * auto-migrations. createOpenHelper wires a RoomOpenHelper delegate. The delegate creates both
 * tables and the identity row on first creation. On later opens it checks each table on disk
 * against the column set it expects and fails the open on any difference. onOpen stores the
 * database and starts the invalidation tracker, which watches both tables so that observers learn
 * of changes. Each DAO getter creates its DAO once under a lock and returns that same instance
 * afterwards. clearAllTables empties both tables in one transaction and then compacts the file.
 */
package ru.velravo.wms.tsd.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile lets the unlocked first check in the getter see a fully built DAO that another thread
  // published.
  private volatile PickTaskDao _pickTaskDao;

  private volatile OfflineWalDao _offlineWalDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The identity hash is stored in room_master_table on create and compared on every open, so it
    // must stay the same in the INSERT below and in the constructor arguments.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // CREATE TABLE IF NOT EXISTS makes a repeat run harmless. pick_tasks is keyed by a text id.
      // offline_wal uses an AUTOINCREMENT integer, so SQLite never reuses a deleted row's id.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These column names, types and NOT NULL flags must agree exactly with onValidateSchema,
        // or the next open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pick_tasks` (`id` TEXT NOT NULL, `waveId` TEXT NOT NULL, `orderNumber` TEXT NOT NULL, `locationCode` TEXT NOT NULL, `locationBarcode` TEXT NOT NULL, `itemSku` TEXT NOT NULL, `itemName` TEXT NOT NULL, `itemBarcode` TEXT NOT NULL, `qty` REAL NOT NULL, `pickedQty` REAL NOT NULL, `sequenceNo` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_wal` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `sequenceNo` INTEGER NOT NULL, `action` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps at most one identity row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a10b5adef77dc1b3320a750bcca07284')");
      }

      // Both tables are dropped before each registered callback hears onDestructiveMigration. A
      // null callback list skips the notifications.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `pick_tasks`");
        db.execSQL("DROP TABLE IF EXISTS `offline_wal`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Forwards creation to each registered callback. A null list means nothing is forwarded.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker starts and before the callbacks run, so both can
        // already use the database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before migrations change tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after migration, so this method is empty.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares each table as found on disk with the columns the entity expects; a mismatch fails
      // the open with the expected and found descriptions.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 12 matches the twelve columns. In each Column, the fourth argument is the
        // primary-key position: 1 for id, and 0 for columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsPickTasks = new HashMap<String, TableInfo.Column>(12);
        _columnsPickTasks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("waveId", new TableInfo.Column("waveId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("orderNumber", new TableInfo.Column("orderNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("locationCode", new TableInfo.Column("locationCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("locationBarcode", new TableInfo.Column("locationBarcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("itemSku", new TableInfo.Column("itemSku", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("itemName", new TableInfo.Column("itemName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("itemBarcode", new TableInfo.Column("itemBarcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("qty", new TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("pickedQty", new TableInfo.Column("pickedQty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("sequenceNo", new TableInfo.Column("sequenceNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPickTasks.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean no foreign keys or indices are expected, so an extra index on disk would
        // make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPickTasks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPickTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPickTasks = new TableInfo("pick_tasks", _columnsPickTasks, _foreignKeysPickTasks, _indicesPickTasks);
        // TableInfo.read reads the table as it actually exists in the database file.
        final TableInfo _existingPickTasks = TableInfo.read(db, "pick_tasks");
        // Equality covers columns, foreign keys and indices together, and any difference returns a
        // failure naming the entity class.
        if (!_infoPickTasks.equals(_existingPickTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "pick_tasks(ru.velravo.wms.tsd.data.db.LocalPickTask).\n"
                  + " Expected:\n" + _infoPickTasks + "\n"
                  + " Found:\n" + _existingPickTasks);
        }
        // The same check for offline_wal, with seven columns and id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsOfflineWal = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineWal.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("sequenceNo", new TableInfo.Column("sequenceNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineWal.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineWal = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineWal = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineWal = new TableInfo("offline_wal", _columnsOfflineWal, _foreignKeysOfflineWal, _indicesOfflineWal);
        final TableInfo _existingOfflineWal = TableInfo.read(db, "offline_wal");
        if (!_infoOfflineWal.equals(_existingOfflineWal)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_wal(ru.velravo.wms.tsd.data.db.LocalOfflineEvent).\n"
                  + " Expected:\n" + _infoOfflineWal + "\n"
                  + " Found:\n" + _existingOfflineWal);
        }
        // Reached only when both tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a10b5adef77dc1b3320a750bcca07284", "a10b5adef77dc1b3320a750bcca07284");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The configured factory builds the helper from the context, the file name and the open
    // callback above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so both maps are empty and the tracker watches only
    // the two named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pick_tasks","offline_wal");
  }

  @Override
  public void clearAllTables() {
    // Clearing is refused on the main thread, because the work below blocks on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pick_tasks`");
      _db.execSQL("DELETE FROM `offline_wal`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converters it needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PickTaskDao.class, PickTaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineWalDao.class, OfflineWalDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so an empty list is returned.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PickTaskDao pickTaskDao() {
    // Fast path: once the DAO exists, it is returned without taking the lock.
    if (_pickTaskDao != null) {
      return _pickTaskDao;
    } else {
      synchronized(this) {
        // A second check under the lock stops two racing threads from each creating a DAO.
        if(_pickTaskDao == null) {
          _pickTaskDao = new PickTaskDao_Impl(this);
        }
        return _pickTaskDao;
      }
    }
  }

  @Override
  public OfflineWalDao offlineWalDao() {
    // Same double-checked creation as pickTaskDao, using its own field.
    if (_offlineWalDao != null) {
      return _offlineWalDao;
    } else {
      synchronized(this) {
        if(_offlineWalDao == null) {
          _offlineWalDao = new OfflineWalDao_Impl(this);
        }
        return _offlineWalDao;
      }
    }
  }
}
