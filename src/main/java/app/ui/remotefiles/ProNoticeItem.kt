/*
 * Shows a lazy list card with the remote pro body text and an upgrade button that calls onUpgrade
 * when tapped.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexSectionCard
import com.foldpair.app.R

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.ProNoticeItem(
    onUpgrade: () -> Unit,
) {
    // The outer 16dp horizontal and 8dp vertical inset matches PaddedDeviceItem, and the test tag
    // gives UI tests a stable handle on the card.
    PritaBexSectionCard(
        Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("remote_needs_pro"),
    ) {
        // Inner 16dp padding and 10dp gaps space the text and button inside the card.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.remote_pro_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The label comes from remote_premium_soon, while the click still runs onUpgrade.
            Button(
                onClick = onUpgrade,
                modifier = Modifier.testTag("remote_upgrade_button"),
            ) { Text(stringResource(R.string.remote_premium_soon)) }
        }
    }
}
