/*
 * Draws the inside of one billing-period option: a radio indicator, then a bold title above a
 * muted description. The values are fixed at construction. A changed selected or enabled state
 * therefore needs a new instance, which is then invoked to emit the row.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class BillingPeriodOptionCardContent(
    private val selected: Boolean,
    private val enabled: Boolean,
    private val title: String,
    private val description: String,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // onClick is null, so the radio button takes no clicks of its own and only shows
            // state. Any selection handling has to come from whatever surrounds this row.
            RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled,
            )
            // weight(1f) gives the text column all the width left after the radio button and the
            // 10 dp gap. Long titles or descriptions then wrap rather than widening the row.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
