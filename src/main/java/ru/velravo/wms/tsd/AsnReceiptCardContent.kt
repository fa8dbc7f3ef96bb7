/*
 * Shows a receipt card for one fixed ASN document, and its button logs that document's receipt
 * through SyncEngine. Content is an extension on ColumnScope, so it must be called inside a
 * Column's content lambda, where it adds its own padded Column. A click launches a coroutine in
 * the injected scope that first awaits recordOfflineEvent and only then writes the shared status
 * text.
 */
package ru.velravo.wms.tsd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.Spacer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.velravo.wms.tsd.data.sync.SyncEngine

/**
 * The caller supplies all three dependencies; statusMessage is shared Compose state, so writing it
 * recomposes every reader elsewhere.
 */
class AsnReceiptCardContent(
    private val scope: CoroutineScope,
    private val engine: SyncEngine,
    private val statusMessage: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("ПРИЕМКА ПОСТАВКИ (ASN)", color = Color.White, fontWeight = FontWeight.Bold)
            Text("Накладная: ASN-2026-008 • Завод «ТяжМашДеталь»", color = Color.LightGray, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(8.dp))
            Text("Позиция: Тяговый АКБ 12V 75Ah • Ожидается: 50 шт.", color = Color(0xFF38BDF8), fontSize = 12.sp)
            Spacer(modifier = Modifier.height(10.dp))
            Button(
                onClick = {
                    scope.launch {
                        // The payload holds only the document number, and the same literal is
                        // repeated in the texts above and below, so changing the document means
                        // editing all three.
                        engine.recordOfflineEvent("ASN_RECEIPT_DONE", JSONObject().apply { put("asn", "ASN-2026-008") })
                        // This runs only after the suspend call returns; if recordOfflineEvent
                        // throws, the status is left unchanged.
                        statusMessage.value = "Приемка ASN-2026-008 подтверждена. Записано в WAL!"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                Text("ПРИНЯТЬ ПЕРВУЮ ПРИЕМКУ")
            }
        }
    }
}
