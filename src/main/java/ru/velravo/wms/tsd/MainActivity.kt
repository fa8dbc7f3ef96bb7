package ru.velravo.wms.tsd

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import ru.velravo.wms.tsd.data.db.AppDatabase
import ru.velravo.wms.tsd.data.sync.SyncEngine
import ru.velravo.wms.tsd.scanner.ScannerManager

class MainActivity : ComponentActivity() {
    private lateinit var scannerManager: ScannerManager
    /**
     * Empty string means no pending scan. Compose redraws only when the value changes, so the same
     * barcode twice in a row shows no change until onClearScan resets it.
     */
    private val scannedBarcodeState = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as TsdApplication
        val syncEngine = app.syncEngine
        val db = app.database

        // The scanner callback vibrates first, then publishes the barcode, the same order as the
        // manual-entry path below.
        scannerManager = ScannerManager(this) { barcode ->
            vibrateSuccess()
            scannedBarcodeState.value = barcode
        }
        scannerManager.register()

        setContent {
            WmsTsdTheme {
                TsdMainScreen(
                    syncEngine = syncEngine,
                    db = db,
                    scannedBarcode = scannedBarcodeState.value,
                    onClearScan = { scannedBarcodeState.value = "" },
                    onManualScan = { bc ->
                        vibrateSuccess()
                        scannedBarcodeState.value = bc
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with register() in onCreate so the scanner callback no longer reaches this
        // activity after it is destroyed.
        scannerManager.unregister()
    }

    private fun vibrateSuccess() {
        // Any vibration failure is swallowed, so a scan is still delivered without haptic
        // feedback.
        try {
            // VibratorManager exists only from API 31 (S). Older devices use the deprecated
            // Vibrator service with the same 80 ms pulse.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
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
