/*
 * Renders one picking step for a LocalPickTask as a vertical card: a header with step number and
 * wave, the location code and its barcode, then, below a divider, the item name, SKU and barcode,
 * and finally the quantity to pick. The task is fixed at construction, and its fields are read
 * each time Content composes.
 */
package ru.velravo.wms.tsd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velravo.wms.tsd.data.db.LocalPickTask

class PickTaskCardContent(
    private val task: LocalPickTask,
) {
    /**
     * Declared as a ColumnScope extension, so it can be invoked only from inside a Column's
     * content lambda; it still emits its own inner Column with 14 dp padding, aligned to the top
     * and start.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header line; for sequenceNo 3 and waveId 12 it reads "ШАГ №3 • ВОЛНА 12" (step 3,
            // wave 12).
            Text(
                text = "ШАГ №${task.sequenceNo} • ВОЛНА ${task.waveId}",
                color = Color(0xFF818CF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The location code is the largest text on the card and uses a monospace font.
            Text(
                text = "Ячейка: ${task.locationCode}",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
            )

            Text(
                text = "Штрихкод ячейки: ${task.locationBarcode}",
                color = Color.LightGray,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )

            // The divider has 10 dp of padding above and below and separates the location block
            // from the item block.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = Color(0xFF334155),
            )

            Text(
                text = "Товар: ${task.itemName}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )

            Text(
                text = "SKU: ${task.itemSku}",
                color = Color.LightGray,
                fontSize = 12.sp,
            )

            Text(
                text = "Штрихкод товара: ${task.itemBarcode}",
                color = Color(0xFFA5B4FC),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Because the row fills the width and uses SpaceBetween, the label sits at the left
            // edge and the quantity at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Отобрать:", color = Color.Gray, fontSize = 14.sp)
                Text(
                    text = "${task.qty} шт.",
                    color = Color(0xFF34D399),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
