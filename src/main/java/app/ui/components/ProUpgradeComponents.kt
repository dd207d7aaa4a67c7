/*
 * Builds the upgrade dialog and the selectable card used for each billing period inside it.
 * ProUpgradeDialog keeps the chosen period in remembered state, starting at ANNUAL, and hands that
 * state to ProUpgradeDialogBody, whose cards write into it. The Play button then passes the
 * current value to onContinue. While isLoading is true, outside dismissal is ignored, both buttons
 * are disabled, the payment icon becomes a small spinner and the body disables the cards.
 */
package app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ui.theme.CornerRadii
import app.ui.theme.FoldpairColors
import com.foldpair.app.R

/**
 * Radio-style row.
 */
@Composable
fun BillingPeriodOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // A selected card gets the Material primary color for a 2 dp border and a translucent
    // primaryContainer fill. An unselected card gets the app palette's primary border at 1 dp and
    // its container fill.
    val colors = FoldpairColors.current
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else colors.primary
    val containerColor = if (selected) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
    } else {
        colors.container
    }
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(CornerRadii.card)
    val border = androidx.compose.foundation.BorderStroke(if (selected) 2.dp else 1.dp, borderColor)
    // selectable on the whole surface makes the full card the click target and reports it to
    // accessibility as a radio button; with enabled false, clicks do nothing.
    val rowModifier = Modifier
        .fillMaxWidth()
        .selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick,
        )
        .testTag(testTag)
    Surface(
        modifier = rowModifier,
        shape = shape,
        color = containerColor,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the radio is not a second click target; taps on it reach the
            // card's selectable instead, and it only mirrors selected and enabled.
            RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled,
            )
            Column(Modifier.padding(start = 4.dp)) {
                Text(
                    text = title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * subtitle may be null; the body then shows no intro line. onContinue receives the period selected
 * when the button is pressed.
 */
@Composable
fun ProUpgradeDialog(
    title: String,
    subtitle: String? = null,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onContinue: (BillingPeriod) -> Unit,
) {
    // remember keeps the choice across recompositions for as long as the dialog stays composed,
    // and each new dialog starts at ANNUAL.
    val selectedPeriod = remember { mutableStateOf(BillingPeriod.ANNUAL) }
    AlertDialog(
        // Dismissal is ignored while loading.
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text(title) },
        text = {
            DialogScrollBody {
                // A fresh body object is built with the current arguments on each recomposition
                // and invoked at once by the trailing parentheses; only selectedPeriod carries
                // state between calls.
                ProUpgradeDialogBody(
                    intro = subtitle,
                    processing = isLoading,
                    errorMessage = errorMessage,
                    selectedPeriod = selectedPeriod,
                )()
            }
        },
        confirmButton = {
            val canTapPlay = !isLoading
            Button(
                onClick = { onContinue(selectedPeriod.value) },
                enabled = canTapPlay,
                modifier = Modifier.testTag("pro_upgrade_play"),
            ) {
                // The 18 dp spinner and the icon both have 8 dp end padding, so the label keeps a
                // gap whichever one is shown.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.Filled.Payment,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
                // The label comes from resources and is shown in both loading and idle states.
                Text(stringResource(R.string.pro_upgrade_play_store))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isLoading,
            ) { Text(stringResource(R.string.notifications_cancel)) }
        },
    )
}
