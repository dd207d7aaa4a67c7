/*
 * Draws a single reminder row: a message taken from string resources and a trailing text button
 * that runs the callback given at construction. The object is called like a composable function
 * through its invoke operator, so it must be invoked from inside composition, where the row is
 * rebuilt on each recomposition.
 */
package app.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

internal class EmailReminderBannerContent(
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource(R.string.nav_link_email_banner),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The button hands onClick straight to Compose, so any state change caused by a tap
            // happens in the caller's lambda.
            TextButton(onClick = onClick) {
                Text(stringResource(R.string.nav_link_email_banner_go))
            }
        }
    }
}
