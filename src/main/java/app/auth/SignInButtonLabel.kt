/*
 * Draws the content of the sign-in submit button. It shows a 24dp progress spinner while a request
 * is loading. Otherwise it shows text naming the next step, chosen from the current SignInUiState.
 */
package app.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

/**
 * The RowScope receiver lets this be passed directly as a Button's content lambda. Reading
 * uiState.value recomposes it whenever the state changes.
 */
@Composable
internal fun RowScope.SignInButtonLabel(
    uiState: State<SignInUiState>,
) {
    // The label says verify once a code has been sent, and continue before that.
    if (!uiState.value.isLoading) {
        Text(
            text = stringResource(
                if (uiState.value.codeSent) R.string.signin_verify
                else R.string.signin_continue
            ),
            style = MaterialTheme.typography.titleMedium,
        )
    } else {
        // The spinner is drawn in onPrimary and kept small with a thin stroke so it fits inside
        // the filled button.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    }
}
