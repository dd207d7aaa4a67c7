/*
 * Shows a full-screen loading state, with a spinner above a short starting label.
 */
package app.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

@Composable
fun StartingScreen() {
    // The box centres the column on both axes. The column stacks its children from the top and
    // centres each one horizontally.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            // A 16 dp gap separates the label from the spinner.
            Spacer(Modifier.height(16.dp))
            // The label comes from the nav_starting string resource, so it follows the device
            // locale.
            Text(stringResource(R.string.nav_starting))
        }
    }
}
