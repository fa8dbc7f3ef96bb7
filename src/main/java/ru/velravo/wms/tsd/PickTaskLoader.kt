/*
 * Fetches tasks from the server through SyncEngine, then writes the returned count into the shared
 * status message as Russian text.
 */
package ru.velravo.wms.tsd

import androidx.compose.runtime.MutableState

import ru.velravo.wms.tsd.data.sync.SyncEngine

class PickTaskLoader(
    private val syncEngine: SyncEngine,
    private val statusMessage: MutableState<String>,
) {
    suspend fun load() {
        val count = syncEngine.fetchTasksFromServer()
        statusMessage.value = "Загружено $count заданий с сервера."
    }
}
