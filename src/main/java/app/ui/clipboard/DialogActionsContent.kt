/*
 * Lays out a dialog's three actions in a right-aligned column spaced 4dp apart: a primary button,
 * then a secondary and a dismiss text button.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppDialogActions(
    primaryLabel: String,
    primaryEnabled: Boolean,
    onPrimaryClick: () -> Unit,
    secondaryLabel: String,
    onSecondaryClick: () -> Unit,
    dismissLabel: String,
    dismissEnabled: Boolean,
    onDismissClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Button(
            onClick = onPrimaryClick,
            enabled = primaryEnabled,
        ) {
            // showProgress follows dismissEnabled, not primaryEnabled, so it is true whenever
            // dismiss is disabled.
            ContactSendButtonContent(
                label = primaryLabel,
                showProgress = !dismissEnabled,
            )
        }
        // Shares primaryEnabled, so the primary and secondary actions are enabled or disabled
        // together.
        TextButton(
            onClick = onSecondaryClick,
            enabled = primaryEnabled,
        ) {
            Text(secondaryLabel)
        }
        // Only this button follows dismissEnabled.
        TextButton(
            onClick = onDismissClick,
            enabled = dismissEnabled,
        ) {
            Text(dismissLabel)
        }
    }
}
