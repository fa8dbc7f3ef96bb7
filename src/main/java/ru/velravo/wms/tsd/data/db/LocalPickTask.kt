/*
 * One pick task row keyed by its string id. Scans are compared with locationBarcode and
 * itemBarcode, and the screen works the lowest-sequenceNo PENDING row.
 */
package ru.velravo.wms.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pick_tasks")
data class LocalPickTask(
    @PrimaryKey val id: String,
    val waveId: String,
    val orderNumber: String,
    val locationCode: String,
    val locationBarcode: String,
    val itemSku: String,
    val itemName: String,
    val itemBarcode: String,
    val qty: Double,
    val pickedQty: Double,
    val sequenceNo: Int,
    val status: String
)
