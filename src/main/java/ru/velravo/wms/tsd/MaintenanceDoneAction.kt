/*
 * Records a maintenance-done event with a fixed task id and a nested result holding a 12.8 voltage
 * reading, then sets the shared status text; callers invoke it as action() from a coroutine.
 */
package ru.velravo.wms.tsd

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.velravo.wms.tsd.data.sync.SyncEngine

class MaintenanceDoneAction(
    private val engine: SyncEngine,
    private val statusMessage: MutableState<String>
) {
    suspend operator fun invoke() {
        engine.recordOfflineEvent("MAINTENANCE_DONE", JSONObject().apply { 
            put("taskId", "maint-1")
            put("resultData", JSONObject().apply { put("voltage", 12.8) })
        })
        statusMessage.value = "ТО АКБ зафиксировано (12.8V). Записано в WAL!"
    }
}
