/*
 * Records a zero-stock confirmation for one fixed cell as an offline event, then updates the
 * status text; unlike the blind count, its payload has no SKU or quantity.
 */
package ru.velravo.wms.tsd

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.velravo.wms.tsd.data.sync.SyncEngine

internal suspend fun recordZeroConfirmation(syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    val reportPayload = JSONObject()
    reportPayload.put("action", "ZERO_CONFIRMATION")
    reportPayload.put("locationCode", "A-01-02-1")
    syncEngine.recordOfflineEvent("ZERO_CONFIRMATION", reportPayload)
    statusMessage.value = "Подтверждение нуля (0 шт) записано в WAL!"
}
