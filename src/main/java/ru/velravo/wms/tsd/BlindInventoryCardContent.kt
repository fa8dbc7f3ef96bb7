/*
 * Draws one block of the blind count card: a heading, a line naming the audit cell and item, a
 * prompt, and two full-width buttons. The composable keeps no state of its own. Each button starts
 * a coroutine in the caller's scope and passes it the caller's engine and the same MutableState,
 * so both actions share the state the caller owns and any value they leave in it comes back
 * through the caller.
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
import androidx.compose.material3.OutlinedButton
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
import ru.velravo.wms.tsd.data.sync.SyncEngine

// Card content for the blind inventory (INV-19) section of the main screen.
@Composable
internal fun ColumnScope.BlindInventoryCardContent(
    scope: CoroutineScope,
    engine: SyncEngine,
    state: MutableState<String>
) {
                                // The inner Column is nested in the caller's ColumnScope, so the
                                // 14 dp padding applies only to this block and not to the card
                                // around it.
                                Column(modifier = Modifier.padding(14.dp)) {
                                    Text(
                                        text = "СЛЕПАЯ ИНВЕНТАРИЗАЦИЯ (ИНВ-19)",
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "Ячейка аудита: A-01-02-1 • Товар: TIRE-205-55-R16",
                                        color = Color(0xFF38BDF8),
                                        fontSize = 12.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    Text(
                                        text = "Учетный остаток скрыт. Введите фактически пересчитанное кол-во:",
                                        color = Color.LightGray,
                                        fontSize = 11.sp
                                    )
                                    // An 8 dp gap separates the prompt from the primary button,
                                    // and the two buttons are set 6 dp apart further down.
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Button(
                                        onClick = {
                                            scope.launch {
                                                // The handler only launches the coroutine and
                                                // returns at once. Nothing here disables the button
                                                // while the call runs, so each tap starts another
                                                // coroutine that calls recordBlindCount again.
                                                recordBlindCount(engine, state)
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6366F1))
                                    ) { Text("ОТПРАВИТЬ СЛЕПОЙ ПЕРЕСЧЕТ", fontWeight = FontWeight.Bold) }
                                    Spacer(modifier = Modifier.height(6.dp))
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                // This button works like the primary one but calls
                                                // recordZeroConfirmation. It gets the same engine
                                                // and state, so calls from the two buttons can run
                                                // at the same time against one shared state.
                                                recordZeroConfirmation(engine, state)
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth()
                                    ) { Text("ОТКЛОНИТЬ СПИСАНИЕ (2)") }
                                }
}
