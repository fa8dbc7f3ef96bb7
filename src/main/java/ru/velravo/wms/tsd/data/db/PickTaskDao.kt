/*
 * Reads and writes pick_tasks. getAllTasks re-emits the whole list, ordered by sequenceNo, on
 * every change, and the main screen depends on that order.
 */
package ru.velravo.wms.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PickTaskDao {
    @Query("SELECT * FROM pick_tasks ORDER BY sequenceNo ASC")
    fun getAllTasks(): Flow<List<LocalPickTask>>

    @Query("SELECT * FROM pick_tasks WHERE id = :id LIMIT 1")
    suspend fun getTaskById(id: String): LocalPickTask?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<LocalPickTask>)

    @Update
    suspend fun update(task: LocalPickTask)

    @Query("DELETE FROM pick_tasks")
    suspend fun clear()
}
