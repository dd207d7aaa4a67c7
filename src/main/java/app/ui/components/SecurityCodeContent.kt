package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lays out the code parts in a FlowRow that wraps parts onto new lines: 12 dp apart in a row and
 * rows 4 dp apart.
 */
@Composable
internal fun SecurityCodeFlow(
  codeParts: List<String>,
  textStyle: TextStyle,
) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // One Text per part with softWrap off, so the flow row breaks only between parts. An empty
    // list draws nothing.
    codeParts.forEach { part ->
      Text(
        text = part,
        style = textStyle,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        softWrap = false,
      )
    }
  }
}
