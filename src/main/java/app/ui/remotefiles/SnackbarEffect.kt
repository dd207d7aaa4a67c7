package app.ui.remotefiles

import android.content.Context
import androidx.compose.material3.SnackbarHostState


/**
 * Shows a snackbar with the user-facing text resolved from [snackbarMessages].
 */
internal suspend fun showSnackbarEffect(
    hostStateOps: SnackbarHostState,
    context: Context,
    snackbarMessages: String,
) {
    // The raw message is resolved to user text before display.
    val resolved = RemoteErrorMessages.resolveErrorMessage(context, snackbarMessages)

    // Suspends until the snackbar is dismissed or its action is performed.
    hostStateOps.showSnackbar(resolved)
}
