/*
 * Queue operations on offline_wal. Pending rows are read oldest sequenceNo first and marked SYNCED
 * by row id. The pending count is a Flow that re-emits on table changes, which drives the screen
 * badge.
 */
package ru.velravo.wms.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineWalDao {
    @Query("SELECT * FROM offline_wal WHERE status = 'PENDING' ORDER BY sequenceNo ASC")
    suspend fun getPendingEvents(): List<LocalOfflineEvent>

    /**
     * REPLACE applies only to a primary-key clash; an event with id 0 always gets a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: LocalOfflineEvent): Long

    @Query("UPDATE offline_wal SET status = 'SYNCED' WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM offline_wal WHERE status = 'PENDING'")
    fun getPendingCountFlow(): Flow<Int>
}
