/*
 * Builds the app-wide Room database and sync engine once per process at startup and exposes both
 * read-only, so every activity shares one instance; monitoring starts immediately.
 */
package ru.velravo.wms.tsd

import android.app.Application
import androidx.room.Room
import ru.velravo.wms.tsd.data.db.AppDatabase
import ru.velravo.wms.tsd.data.sync.SyncEngine

class TsdApplication : Application() {
    lateinit var database: AppDatabase
        private set
    lateinit var syncEngine: SyncEngine
        private set

    override fun onCreate() {
        super.onCreate()
        // With destructive fallback, a schema version change that has no migration drops all local
        // tasks and unsynced events.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "wms_tsd_local.db"
        ).fallbackToDestructiveMigration().build()
        syncEngine = SyncEngine(applicationContext, database)
        syncEngine.startMonitoring()
    }
}
