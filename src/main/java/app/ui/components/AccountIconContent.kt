/*
 * Draws the account-circle icon centred in a Box, tinted with FoldpairColors.current.contentColor,
 * as a composable function object.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.ui.theme.FoldpairColors

internal class AccountIconContent : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Box(contentAlignment = Alignment.Center) {
      // No description here; the top bar's settings button supplies the accessibility label.
      Icon(
        imageVector = Icons.Default.AccountCircle,
        contentDescription = null,
        tint = FoldpairColors.current.contentColor,
      )
    }
  }
}
