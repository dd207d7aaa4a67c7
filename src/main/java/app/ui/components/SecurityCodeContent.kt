package app.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

private class SecurityCodeContent(
  private val codeParts: List<String>,
  private val textStyle: TextStyle,
) : @Composable FlowRowScope.() -> Unit {
  @Composable
  override fun invoke(scope: FlowRowScope) {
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
