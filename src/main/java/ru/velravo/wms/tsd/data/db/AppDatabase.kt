/*
 * Room schema, version 1, that holds the pick task and offline event tables, each reached through
 * its own DAO.
 */
package ru.velravo.wms.tsd.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [LocalPickTask::class, LocalOfflineEvent::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pickTaskDao(): PickTaskDao
    abstract fun offlineWalDao(): OfflineWalDao
}
