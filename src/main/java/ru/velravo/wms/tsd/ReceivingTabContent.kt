/*
 * Builds the receiving tab of a handheld terminal screen from three parts stacked in the caller's
 * column: a card from AsnReceiptCardContent, a button that records a fixed staging receipt, and a
 * putaway card for one fixed pallet. Each action runs in the passed coroutine scope and calls
 * SyncEngine.recordOfflineEvent with a JSON payload whose "action" matches the event type. It then
 * writes a confirmation into the shared statusMessage state.
 */
package ru.velravo.wms.tsd

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.velravo.wms.tsd.data.sync.SyncEngine

/**
 * Returns the card body as a composable lambda with a ColumnScope receiver instead of drawing it,
 * so the caller invokes it inside its own column.
 */
private fun putawayCardContent(
    scope: CoroutineScope,
    engine: SyncEngine,
    statusMessage: MutableState<String>
): (@Composable ColumnScope.() -> Unit) = {
                            Column(Modifier.padding(14.dp)) {
                                Text("РАЗМЕЩЕНИЕ ГРУЗОМЕСТА (PUTAWAY)", color = Color.White, fontWeight = FontWeight.Bold)
                                Text("Паллета: SSCC-00460123450001", fontSize = 12.sp, color = Color(0xFFA5B4FC), fontFamily = FontFamily.Monospace)
                                Spacer(Modifier.height(6.dp))
                                Text("Рекомендованная ячейка: A-01-01-2 (РЕЗЕРВ)", color = Color(0xFF38BDF8), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                Text("Грузоподъёмность ячейки: 1000 кг (свободно 850 кг)", color = Color.LightGray, fontSize = 11.sp)
                                Spacer(Modifier.height(10.dp))
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // The pallet code and cell in the payload repeat the
                                            // literals shown in the card text, so the displayed
                                            // recommendation and the recorded event agree only
                                            // while both are edited together.
                                            val payload = JSONObject().apply {
                                                put("action", "PUTAWAY")
                                                put("sscc", "SSCC-00460123450001")
                                                put("locationBarcode", "A-01-01-2")
                                            }
                                            engine.recordOfflineEvent("PUTAWAY", payload)
                                            // Set only after recordOfflineEvent returns, so if
                                            // that call throws, the status line keeps its previous
                                            // text.
                                            statusMessage.value = "Паллета размещена в ячейку A-01-01-2! Записано в WAL."
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
                                ) { Text("ПОДТВЕРДИТЬ РАЗМЕЩЕНИЕ") }
                            }
                        }

// Records the receipt of the demo item into the staging zone as an offline event.
private suspend fun receiveStagingItem(
    engine: SyncEngine,
    statusMessage: MutableState<String>
) {
    // The quantity 10 here must match the 10 in both the status message below and the button label
    // in ReceivingTabContent.
    val payload = JSONObject().apply {
        put("action", "RECEIVE_ITEM")
        put("orderNumber", "ASN-2026-008")
        put("sku", "BAT-12V-75AH")
        put("qty", 10)
        put("locationBarcode", "LOC-STAGING-01")
    }
    engine.recordOfflineEvent("RECEIVE_ITEM", payload)
    statusMessage.value = "Принято 10 шт BAT-12V-75AH в зону STAGING! Записано в WAL."
}

// Вкладка «Приёмка»: приёмка по ASN, приёмка в зону STAGING и размещение паллеты.
@Composable
internal fun ColumnScope.ReceivingTabContent(
    scope: CoroutineScope,
    syncEngine: SyncEngine,
    statusMessage: MutableState<String>
) {
    // The call order fixes the on-screen order from top to bottom: ASN card, staging button,
    // putaway card.
    with(AsnReceiptCardContent(scope, syncEngine, statusMessage)) { Content() }
    Button(
        onClick = { scope.launch { receiveStagingItem(syncEngine, statusMessage) } },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
    ) { Text("ПРИНЯТЬ 10 шт BAT-12V-75AH В STAGING") }
    // The trailing () invokes the returned lambda, and its ColumnScope receiver comes implicitly
    // from this extension function.
    putawayCardContent(scope, syncEngine, statusMessage)()
}
