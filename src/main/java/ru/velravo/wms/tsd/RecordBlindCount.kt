/*
 * Records a fixed blind count of 12 units of one SKU at one cell as an offline event, then updates
 * the shared status text; it must be called from a coroutine.
 */
package ru.velravo.wms.tsd

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.velravo.wms.tsd.data.sync.SyncEngine

internal suspend fun recordBlindCount(syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    val payload = JSONObject()
    payload.put("action", "BLIND_COUNT")
    payload.put("locationCode", "A-01-02-1")
    payload.put("sku", "TIRE-205-55-R16")
    // The quantity goes in as a Double, and the 12 in the status message below is a separate
    // literal.
    payload.put("countedQty", 12.0)
    syncEngine.recordOfflineEvent("BLIND_COUNT", payload)
    statusMessage.value = "Факт счёта (12 шт) зафиксирован вслепую! Записано в WAL."
}
