/*
 * Runs the terminal's single screen. The activity registers a hardware scanner, and each scan
 * makes the device vibrate and stores the barcode in a Compose state. The screen reacts to that
 * barcode by matching it against the first pending pick task. The database and sync engine come
 * from the application object and are read as flows for the network badge, the pending-event count
 * and the task list. Until login succeeds only the login card is shown; after that a tab row
 * switches between six panes that share one status message, and a manual scan box at the bottom
 * feeds the same barcode path as the scanner.
 */
package ru.velravo.wms.tsd

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.velravo.wms.tsd.data.db.AppDatabase
import ru.velravo.wms.tsd.data.sync.NetworkStatus
import ru.velravo.wms.tsd.data.sync.SyncEngine
import ru.velravo.wms.tsd.scanner.ScannerManager

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before setContent and unregistered in onDestroy, so it is set whenever
     * onDestroy reads it.
     */
    private lateinit var scannerManager: ScannerManager
    /**
     * Activity-level Compose state. The scanner callback writes to it, setContent reads it, and so
     * each scan recomposes the screen with the new barcode; an empty string means no unhandled
     * scan.
     */
    private val scannedBarcodeState = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the process application is not TsdApplication, so the activity relies
        // on that class being the registered application.
        val app = application as TsdApplication
        val syncEngine = app.syncEngine
        val db = app.database

        // The callback vibrates before storing the barcode; vibration failures are swallowed, so
        // the barcode is stored even when vibration fails.
        scannerManager = ScannerManager(this) { barcode ->
            vibrateSuccess()
            scannedBarcodeState.value = barcode
        }
        // The scanner is registered before the UI is composed, so a scan that arrives early still
        // lands in the state.
        scannerManager.register()

        setContent {
            WmsTsdTheme {
                TsdMainScreen(
                    syncEngine = syncEngine,
                    db = db,
                    scannedBarcode = scannedBarcodeState.value,
                    onClearScan = { scannedBarcodeState.value = "" },
                    onSimulateScan = { bc ->
                        vibrateSuccess()
                        scannedBarcodeState.value = bc
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scannerManager.unregister()
    }

    /**
     * Gives an 80 ms haptic confirmation. On API 31 (S) and later it uses the VibratorManager
     * default vibrator; older devices use the deprecated Vibrator service. Any exception is
     * discarded so scan handling never fails because of vibration.
     */
    private fun vibrateSuccess() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val v = vm.defaultVibrator
                v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(80)
            }
        } catch (e: Exception) {
        }
    }
}

/**
 * WMS TSD — Главный экран android-клиента.
 */

@Composable
fun WmsTsdTheme(content: @Composable () -> Unit) {
    val colors: ColorScheme = darkColorScheme(
        primary          = Color(0xFF4F46E5),
        onPrimary        = Color.White,
        background       = Color(0xFF0F172A),
        surface          = Color(0xFF1E293B)
    )
    // Only four color roles are overridden; every other role keeps the darkColorScheme defaults.
    MaterialTheme(colorScheme = colors, content = content)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TsdMainScreen(
    syncEngine: SyncEngine,
    db: AppDatabase,
    scannedBarcode: String,
    onClearScan: () -> Unit,
    onSimulateScan: (String) -> Unit
) {
    // collectAsState without an initial value requires status to be a StateFlow, so the badge
    // always has a current value.
    val networkStatus by syncEngine.status.collectAsState()
    // Shows 0 until Room's first emission arrives, then follows the count of PENDING rows in
    // offline_wal.
    val pendingCount by db.offlineWalDao().getPendingCountFlow().collectAsState(initial = 0)
    // The DAO orders tasks by sequenceNo, so every firstOrNull below picks the pending task with
    // the lowest sequence number.
    val realPickTasks by db.pickTaskDao().getAllTasks().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    var activeTab by remember { mutableStateOf(0) }
    var manualBarcodeInput by remember { mutableStateOf("") }
    // The MutableState object is kept as well as the delegate so the tab composables can receive
    // it and write the shared status line themselves.
    val statusState = remember { mutableStateOf("Готов к сканированию") }
    var statusMessage by statusState
    // Seeded from the token only at first composition; remember has no key, so a later change to
    // authToken does not flip this flag.
    var isLoggedIn by remember { mutableStateOf(syncEngine.authToken != null) }
    var loginEmail by remember { mutableStateOf("admin@warehouse.example") }
    var loginPassword by remember { mutableStateOf("<PASSWORD>") }

    // При сканировании — привязываем к текущей задаче
    LaunchedEffect(scannedBarcode) {
        if (scannedBarcode.isNotBlank()) {
            // Uses the task list from the latest composition; while Room has not yet emitted, the
            // list is empty and the scan is dropped.
            val currentTask = realPickTasks.firstOrNull { it.status == "PENDING" }
            if (currentTask != null) {
                // The when branches compare by equality in order. If a task's location and item
                // barcodes are the same string, a scan always hits the location branch and never
                // picks.
                when (scannedBarcode) {
                    currentTask.locationBarcode -> {
                        statusMessage = "Ячейка ${currentTask.locationCode} подтверждена! Сканируйте товар."
                    }
                    currentTask.itemBarcode -> {
                        // pickTask runs in the screen's coroutine scope, and the success message
                        // below is set at once, before that coroutine finishes.
                        scope.launch { pickTask(db, currentTask, syncEngine) }
                        statusMessage = "Товар ${currentTask.itemSku} отобран в заказ ${currentTask.orderNumber}!"
                    }
                    else -> statusMessage = "ШК $scannedBarcode не соответствует текущему шагу!"
                }
            }
            // Clearing changes the effect key to an empty string. That relaunches the effect,
            // which the isNotBlank check then ignores, and it lets the same barcode trigger again.
            onClearScan()
        }
    }

    Scaffold(
        containerColor = Color(0xFF0F172A),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text  = if (isLoggedIn) "WMS TSD" else "WMS TSD — вход",
                        color = Color.White,
                        fontSize = 14.sp
                    )
                },
                actions = {
                    Text(
                        text     = if (networkStatus == NetworkStatus.ONLINE) "🟢 Online" else "🔴 Offline",
                        color    = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    if (pendingCount > 0) {
                        // The badge appears only while at least one offline event is still
                        // PENDING.
                        Text("$pendingCount ⏳", color = Color(0xFFFFEE33), fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F172A))
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // ── ЭКРАН ВХОДА (если не залогинен) ──────────────────────────────
            if (!isLoggedIn) {
                // Shown while isLoggedIn is false; LoginCard flips the flag through
                // onLoginSuccess, and recomposition then swaps in the tab layout.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                    shape  = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp)
                ) {
                    LoginCard(
                        loginEmail = loginEmail,
                        loginPassword = loginPassword,
                        setLoginEmail = { loginEmail = it },
                        setLoginPassword = { loginPassword = it },
                        setStatus = { statusMessage = it },
                        scope = scope,
                        syncEngine = syncEngine,
                        onLoginSuccess = {
                            isLoggedIn = true
                            // Подтянуть все данные после успешного логина
                            scope.launch {
                                // All pulls run in order inside one coroutine. The server base is
                                // read first and passed to the last three, and an exception
                                // escaping any call skips the pulls after it.
                                val serverBase = syncEngine.getServerBase()
                                syncEngine.fetchTasksFromServer()
                                syncEngine.pullDefects(serverBase)
                                syncEngine.pullLabels(serverBase)
                                syncEngine.pullCells(serverBase)
                            }
                        }
                    )
                }
            } else {
                // ── ВКЛАДКИ ─────────────────────────────────────────────────
                ScrollableTabRow(
                    selectedTabIndex = activeTab,
                    containerColor   = Color(0xFF1E293B),
                    contentColor     = Color.White,
                    edgePadding      = 0.dp,
                    tabs = {
                        val tabs = listOf(
                            "📦 Задача (${realPickTasks.size})",
                            "📥 Приёмка",
                            "🏷️ Печать",
                            "📍 Ячейки",
                            "🔧 Дефекты",
                            "🔄 Синхр. ($pendingCount)"
                        )
                        tabs.forEachIndexed { idx, label ->
                            Tab(
                                selected = activeTab == idx,
                                onClick  = { activeTab = idx },
                                text     = { Text(label, fontSize = 10.sp, maxLines = 1) }
                            )
                        }
                    }
                )

                // The tab labels' order must match the when branches below: index 0 is tasks, up
                // to index 5 for sync. The task label counts every task, not only pending ones.
                Spacer(Modifier.height(8.dp))

                // ── СТАТУС-БАР ───────────────────────────────────────────────
                Surface(
                    shape  = RoundedCornerShape(8.dp),
                    color  = Color(0xFF1E293B),
                    modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF334155), RoundedCornerShape(8.dp))
                ) {
                    // Reflects the shared statusState, so messages from the scan effect, the login
                    // card and any tab appear here.
                    Text(
                        statusMessage,
                        color    = Color(0xFF90CAF9),
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))

                // ── СОДЕРЖИМОЕ ВКЛАДОК ───────────────────────────────────────
                when (activeTab) {
                    // The tab index selects which pane is composed; only the active pane exists in
                    // composition.
                    0 -> { // ─────  Текущая задача ────────────────────────
                        // Uses the same rule as the scan effect, so the card shows exactly the
                        // task that scans are checked against.
                        val firstPending = realPickTasks.firstOrNull { it.status == "PENDING" }
                        if (firstPending != null) {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                                shape  = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF4F46E5), RoundedCornerShape(12.dp))
                            ) {
                                CurrentTaskCard(firstPending)
                            }
                        } else {
                            // With no pending task, the empty-state pane gets the scope and sync
                            // engine so it can act on the server and report through statusState.
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFF064E3B),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                EmptyTaskTabContent(
                                    scope = scope,
                                    syncEngine = syncEngine,
                                    statusMessage = statusState
                                )
                            }
                        }
                    }
                    1 -> { // ─────  Приёмка ──────────────────────────────
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            ReceivingTabContent(
                                scope = scope,
                                syncEngine = syncEngine,
                                statusMessage = statusState
                            )
                        }
                    }
                    2 -> { // ─────  Печать ARE ──────────────────────────
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            PrintTabContent(
                                scope = scope,
                                syncEngine = syncEngine,
                                statusMessage = statusState
                            )
                        }
                    }
                    3 -> { // ─────  Ячейки ─────────────────────────────
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            CellsTabContent(
                                scope = scope,
                                syncEngine = syncEngine,
                                statusMessage = statusState
                            )
                        }
                    }
                    4 -> { // ─────  Дефекты ─────────────────────────────
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            DefectsTabContent(
                                scope = scope,
                                syncEngine = syncEngine,
                                statusMessage = statusState
                            )
                        }
                    }
                    // This is the only pane that gets neither the status state nor a scope; it
                    // receives the live pending count directly.
                    5 -> { // ─────  Синхронизация ───────────────────────
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            SyncTabContent(
                                pendingCount = pendingCount,
                                syncEngine = syncEngine
                            )
                        }
                    }
                }

                // ── РУЧНОЙ ВВОД ШК (эмулятор сканера) ──────────────────────
                Spacer(Modifier.weight(1f))

                // The weighted spacer before this surface pushes the manual input to the bottom of
                // the column.
                Surface(
                    shape  = RoundedCornerShape(12.dp),
                    color  = Color(0xFF1E293B),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                ) {
                    // Manual entries go to onSimulateScan, so they take the same path as hardware
                    // scans and match tasks the same way.
                    ScanInput(
                        manualBarcodeInput = manualBarcodeInput,
                        setManualBarcodeInput = { manualBarcodeInput = it },
                        onSimulateScan = onSimulateScan,
                        realPickTasks = realPickTasks
                    )
                }
            }
        }
    }
}
