/*
 * Builds the body of a card as a composable lambda with a ColumnScope receiver, so a caller that
 * already owns a Column can slot it in. The caller supplies the coroutine scope, the sync engine
 * and a status state shared with the rest of the screen. The body shows fixed battery and cell
 * text. Its button launches a coroutine that records a maintenance event and then updates the
 * status text.
 */
package ru.velravo.wms.tsd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.velravo.wms.tsd.data.sync.SyncEngine

// Card content for the scheduled battery maintenance task; the button records an offline event.
internal fun batteryMaintenanceCardContent(
  scope: CoroutineScope,
  syncEngine: SyncEngine,
  statusMessage: MutableState<String>,
): @Composable (ColumnScope.() -> Unit) = {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("РЕГЛАМЕНТНОЕ ОБСЛУЖИВАНИЕ", color = Color(0xFFFBBF24), fontWeight = FontWeight.Bold)
                        // The battery serial and cell are fixed strings, and the cell must be kept
                        // equal to the locationCode put in the payload below, because nothing in
                        // the code links the two.
                        Text("АКБ SN-BAT-2026-9901 • Ячейка A-01-01-1", color = Color.White, fontSize = 13.sp)
                        Text("Требуется замер напряжения и подзарядка", color = Color.LightGray, fontSize = 11.sp)
                        Spacer(Modifier.height(12.dp))
                        // Each tap launches a new coroutine in the caller's scope, so repeated
                        // taps record repeated events; nothing disables the button while one is
                        // pending.
                        Button(
                            onClick = { 
                                scope.launch {
                                    val reportPayload = JSONObject()
                                    // The action value repeats the event type passed as the first
                                    // argument to recordOfflineEvent, so the two must be changed
                                    // together.
                                    reportPayload.put("action", "BATTERY_MAINTENANCE")
                                    reportPayload.put("locationCode", "A-01-01-1")
                                    syncEngine.recordOfflineEvent("BATTERY_MAINTENANCE", reportPayload)
                                    // This is set only after recordOfflineEvent returns; if that
                                    // call throws, the coroutine ends here and the status keeps
                                    // its previous text.
                                    statusMessage.value = "Обслуживание АКБ записано в WAL."
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706))
                        ) {
                            Icon(imageVector = Icons.Filled.Build, contentDescription = "Обслуживание", modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Выполнить обслуживание", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
