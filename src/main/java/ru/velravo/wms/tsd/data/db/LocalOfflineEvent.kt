/*
 * A queued offline action in offline_wal: a JSON payload ordered by sequenceNo and tracked by a
 * status string. Room generates id when it is 0.
 */
package ru.velravo.wms.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_wal")
data class LocalOfflineEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventId: String,
    val sequenceNo: Long,
    val action: String,
    val payloadJson: String,
    val status: String,
    val createdAt: Long = System.currentTimeMillis()
)
