/*
 * Renders a settings line made of two strings joined by a spaced middle dot. When showDetails is
 * true, a text button below it triggers the view model's setup-email resend.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.ui.components.ResendLabelContent

/**
 * Settings line joining two parts with " · ", optionally followed by an action button.
 */
@Composable
fun ContactLineContent(
    showDetails: Boolean,
    firstPart: String,
    secondPart: String,
    viewModel: SettingsViewModel,
    buttonText: String,
) {
    if (showDetails) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("$firstPart · $secondPart")
            // Zero horizontal content padding keeps the button label flush with the start edge of
            // the text above. A click calls resendSetupEmail directly and holds no local state.
            TextButton(
                onClick = viewModel::resendSetupEmail,
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
            ) {
                ResendLabelContent(buttonText)
            }
        }
    } else {
        Text("$firstPart · $secondPart")
    }
}
