/*
 * Compose pieces for the terminal's main screen tabs: login, current and empty pick task, label
 * printing, cells, defects, the sync queue and manual scanning. Most buttons launch work on the
 * caller's CoroutineScope and pass it to SyncEngine, which records offline events or fetches data.
 * The result is reported through a shared status state or setter. The list tabs collect SyncEngine
 * flows as Compose state, so they redraw whenever the engine publishes a new list. pickTask is the
 * only code here that writes to the database directly: it updates the task row first and then
 * records the PICK event.
 */
package ru.velravo.wms.tsd

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.velravo.wms.tsd.data.db.AppDatabase
import ru.velravo.wms.tsd.data.db.LocalPickTask
import ru.velravo.wms.tsd.data.sync.SyncEngine

/**
 * Login form. The token itself is kept by SyncEngine.login; the card stays until it returns one.
 */
@Composable
fun LoginCard(
    loginEmail: String,
    loginPassword: String,
    setLoginEmail: (String) -> Unit,
    setLoginPassword: (String) -> Unit,
    setStatus: (String) -> Unit,
    scope: CoroutineScope,
    syncEngine: SyncEngine,
    onLoginSuccess: () -> Unit
) {
    Column(Modifier.padding(14.dp)) {
        Text("ВХОД ОПЕРАТОРА СКЛАДА", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Both fields take their value from the caller and send every edit to its setter, so the
        // typed text lasts only as long as the caller keeps it.
        OutlinedTextField(
            value = loginEmail,
            onValueChange = setLoginEmail,
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = loginPassword,
            onValueChange = setLoginPassword,
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                scope.launch {
                    // A null result covers both bad credentials and an unreachable server, so one
                    // combined failure message is shown and onLoginSuccess is not called.
                    if (syncEngine.login(loginEmail, loginPassword) != null) {
                        setStatus("Вход выполнен: $loginEmail")
                        // The status is set before onLoginSuccess, so the message is already in
                        // place when the caller switches screens.
                        onLoginSuccess()
                    } else {
                        setStatus("Вход не выполнен: неверный логин или пароль, либо сервер недоступен.")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
        ) { Text("ВОЙТИ", fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun ColumnScope.CurrentTaskCard(task: LocalPickTask) {
    // with brings the new card instance into scope, and this function's ColumnScope receiver
    // supplies the receiver that Content needs.
    with(PickTaskCardContent(task)) { Content() }
}

@Composable
fun EmptyTaskTabContent(scope: CoroutineScope, syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    Column(Modifier.padding(14.dp)) {
        Text("Нет заданий на отбор", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Each tap builds a new PickTaskLoader, so the loader holds no state between taps.
        Button(
            onClick = { scope.launch { PickTaskLoader(syncEngine, statusMessage).load() } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
        ) { Text("ЗАГРУЗИТЬ ЗАДАНИЯ С СЕРВЕРА") }
    }
}

@Composable
fun PrintTabContent(scope: CoroutineScope, syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    // Collecting the engine's labels as state makes the list recompose each time the engine
    // publishes new labels.
    val labels by syncEngine.labels.collectAsState()
    Column(Modifier.padding(14.dp)) {
        Text("ПЕЧАТЬ ЭТИКЕТОК", color = Color.White, fontWeight = FontWeight.Bold)
        // On an empty list only the placeholder is drawn, and forEach adds no rows.
        if (labels.isEmpty()) Text("Нет этикеток для печати", color = Color.LightGray, fontSize = 12.sp)
        labels.forEach { label ->
            val labelId = label.optString("id")
            val barcode = label.optString("barcode")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text the width left over after the button, which keeps the
                // print button at the right edge.
                Text(
                    "${label.optString("title")}\n$barcode",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f)
                )
                Button(onClick = {
                    scope.launch {
                        syncEngine.recordOfflineEvent("PRINT_LABEL", JSONObject().apply {
                            put("labelId", labelId)
                            put("barcode", barcode)
                        })
                        // The status changes only after recordOfflineEvent returns.
                        statusMessage.value = "Этикетка $labelId отправлена на печать. Записано в WAL."
                    }
                }) { Text("ПЕЧАТЬ $labelId", fontSize = 11.sp) }
            }
        }
    }
}

@Composable
fun ColumnScope.CellsTabContent(scope: CoroutineScope, syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    val cells by syncEngine.cells.collectAsState()
    // Each cell becomes one line in the form "code • zone • barcode". An empty list shows the
    // placeholder from ListSection.
    ListSection("ЯЧЕЙКИ СКЛАДА", cells.map { "${it.optString("code")} • ${it.optString("zone")} • ${it.optString("barcode")}" })
    BlindInventoryCardContent(scope, syncEngine, statusMessage)
}

@Composable
fun ColumnScope.DefectsTabContent(scope: CoroutineScope, syncEngine: SyncEngine, statusMessage: MutableState<String>) {
    val defects by syncEngine.defects.collectAsState()
    ListSection("ДЕФЕКТЫ", defects.map { "${it.optString("id")} • ${it.optString("sku")}: ${it.optString("description")}" })
    // batteryMaintenanceCardContent returns a composable lambda, and the trailing () runs it
    // inside this function's ColumnScope.
    batteryMaintenanceCardContent(scope, syncEngine, statusMessage)()
    Button(
        onClick = { scope.launch { MaintenanceDoneAction(syncEngine, statusMessage)() } },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
    ) { Text("ТО АКБ ВЫПОЛНЕНО") }
}

@Composable
private fun ListSection(title: String, rows: List<String>) {
    Column(Modifier.padding(14.dp)) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        if (rows.isEmpty()) Text("Нет данных с сервера", color = Color.LightGray, fontSize = 12.sp)
        rows.forEach { Text(it, color = Color(0xFF38BDF8), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    }
}

@Composable
fun SyncTabContent(pendingCount: Int, syncEngine: SyncEngine) {
    Column(Modifier.padding(14.dp)) {
        Text("ОЧЕРЕДЬ СИНХРОНИЗАЦИИ (OUTBOX)", color = Color.White, fontWeight = FontWeight.Bold)
        // The count is supplied by the caller, so this card shows whatever value it is given and
        // does not read the outbox itself.
        Text("Ожидают отправки: $pendingCount", color = Color.LightGray, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { syncEngine.triggerSync() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
        ) { Text("СИНХРОНИЗИРОВАТЬ СЕЙЧАС") }
    }
}

/**
 * Manual barcode entry standing in for the scanner; the current task's codes are offered as
 * one-tap scans.
 */
@Composable
fun ScanInput(
    manualBarcodeInput: String,
    setManualBarcodeInput: (String) -> Unit,
    onSimulateScan: (String) -> Unit,
    realPickTasks: List<LocalPickTask>
) {
    // The current task is the first task in list order whose status is PENDING. If there is none,
    // the quick-scan row below is not shown.
    val currentTask = realPickTasks.firstOrNull { it.status == "PENDING" }
    Column(Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = manualBarcodeInput,
                onValueChange = setManualBarcodeInput,
                label = { Text("Штрихкод") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = {
                if (manualBarcodeInput.isNotBlank()) {
                    onSimulateScan(manualBarcodeInput)
                    setManualBarcodeInput("")
                }
            }) { Text("СКАН") }
        }
        if (currentTask != null) {
            Row {
                // The location barcode is offered before the item barcode, matching the order in
                // which a cell is scanned before its item.
                listOf(currentTask.locationBarcode, currentTask.itemBarcode).forEach { code ->
                    TextButton(onClick = { onSimulateScan(code) }) { Text(code, fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * Marks the task picked in full and puts a PICK event into the outbox.
 */
suspend fun pickTask(db: AppDatabase, task: LocalPickTask, syncEngine: SyncEngine) {
    // copy keeps every other field and sets pickedQty to the full quantity: a task with qty 5.0 is
    // stored with pickedQty 5.0 and status PICKED.
    db.pickTaskDao().update(task.copy(pickedQty = task.qty, status = "PICKED"))
    // The PICK event is recorded only after the row update returns. Its payload carries the task
    // id, order, SKU and quantity.
    syncEngine.recordOfflineEvent("PICK", JSONObject().apply {
        put("taskId", task.id)
        put("orderNumber", task.orderNumber)
        put("sku", task.itemSku)
        put("qty", task.qty)
    })
}
