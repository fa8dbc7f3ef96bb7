package ru.velravo.wms.tsd.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * Принимает штрихкоды аппаратного сканера ТСД: служба сканера (другое приложение) рассылает
 * broadcast ACTION_SCAN с кодом в EXTRA_BARCODE.
 */
class ScannerManager(
    private val context: Context,
    private val onBarcode: (String) -> Unit
) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val barcode = intent.getStringExtra(EXTRA_BARCODE)
            // Пустые сканы не передаются дальше.
            if (!barcode.isNullOrBlank()) onBarcode(barcode)
        }
    }

    fun register() {
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_SCAN), ContextCompat.RECEIVER_EXPORTED)
    }

    fun unregister() {
        context.unregisterReceiver(receiver)
    }

    companion object {
        const val ACTION_SCAN = "ru.velravo.wms.tsd.SCAN"
        const val EXTRA_BARCODE = "barcode_string"
    }
}
