/*
 * Renders the upgrade dialog's body as a column with 12 dp gaps: an optional intro, the benefits
 * text, one option card for the annual period and one for the monthly period, and an optional
 * error line. Both cards follow the processing flag, so while a purchase is in progress the
 * selection cannot change.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Body content for the upgrade dialog, written as a class that can be called as a composable
 * lambda. The card selection writes straight into `selectedPeriod`, which the
 * caller owns and reads when Continue is pressed.
 */
internal class ProUpgradeDialogBody(
    private val intro: String?,
    private val processing: Boolean,
    private val errorMessage: String?,
    private val selectedPeriod: MutableState<BillingPeriod>,
) : @Composable () -> Unit {
    /**
     * Reading selectedPeriod.value here subscribes this body to the state, so a click on either
     * card recomposes both cards with the new selection.
     */
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null, empty or whitespace-only intro skips the Text entirely; isNullOrBlank also
            // smart-casts intro to non-null for the call below.
            if (!intro.isNullOrBlank()) {
                Text(
                    text = intro,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = stringResource(R.string.pro_upgrade_benefits),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each card compares the shared value with its own period, so at most one card shows
            // as selected. Clicking writes that period into the caller's state.
            BillingPeriodOptionCard(
                title = stringResource(R.string.pro_period_annual_title),
                subtitle = stringResource(R.string.pro_period_annual_sub),
                selected = selectedPeriod.value == BillingPeriod.ANNUAL,
                enabled = !processing,
                testTag = "pro_period_annual",
                onClick = { selectedPeriod.value = BillingPeriod.ANNUAL },
            )
            BillingPeriodOptionCard(
                title = stringResource(R.string.pro_period_monthly_title),
                subtitle = stringResource(R.string.pro_period_monthly_sub),
                selected = selectedPeriod.value == BillingPeriod.MONTHLY,
                enabled = !processing,
                testTag = "pro_period_monthly",
                onClick = { selectedPeriod.value = BillingPeriod.MONTHLY },
            )
            // A null or blank error shows nothing. Otherwise it shows in the error color with a
            // test tag so tests can find it.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("pro_upgrade_error"),
                )
            }
        }
    }
}
