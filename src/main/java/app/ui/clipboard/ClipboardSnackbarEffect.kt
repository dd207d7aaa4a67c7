/*
 * Shows one snackbar for a one-shot result in `ClipboardUiState`, with `mode` picking which one: 0
 * for the publish outcome, 1 for `sentNotice`, any other value for the copy outcome. Each branch
 * reads the Compose `State` snapshot and returns early if there is nothing to show. It then
 * suspends in `showSnackbar` and finally clears the matching fields through the view model, so a
 * later run does not show the same message again.
 */
package app.ui.clipboard

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.foldpair.app.R
import kotlinx.coroutines.CoroutineScope

class ClipboardSnackbarEffect(
    private val mode: Int,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: ClipboardViewModel,
    private val uiState: State<ClipboardUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                val state = uiState.value
                // When nothing was published, the state is left untouched.
                if (!state.publishSuccess) return
                // `showSnackbar` suspends until the snackbar is dismissed, so the reset below runs
                // only after that.
                snackbarHostState.showSnackbar(
                    when {
                        // The combined case must be checked first. Otherwise the single-flag
                        // branches would match and the other condition would go unreported.
                        state.publishPlainTextFallback && state.publishFormatUnconfirmed ->
                            context.getString(R.string.clipboard_plain_fallback_and_unconfirmed_sent)
                        state.publishPlainTextFallback -> context.getString(R.string.clipboard_plain_fallback_sent)
                        state.publishFormatUnconfirmed -> context.getString(R.string.clipboard_format_unconfirmed_sent)
                        else -> context.getString(R.string.clipboard_sent_selected)
                    },
                )
                // This reads the view model's current state rather than `state`, so changes made
                // while the snackbar was visible are kept and only these three flags are reset.
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        publishSuccess = false,
                        publishPlainTextFallback = false,
                        publishFormatUnconfirmed = false,
                    ),
                )
            }

            1 -> {
                val state = uiState.value
                // A null notice means nothing to show.
                val notice = state.sentNotice ?: return
                val message = when (notice) {
                    ToDevicesState.AllOffline ->
                        context.getString(R.string.clipboard_sent_offline_devices)
                    is ToDevice ->
                        context.getString(R.string.clipboard_sent_to_device, notice.name)
                    is ToDevicesCount ->
                        context.getString(R.string.clipboard_sent_to_devices, notice.count)
                    // ToDevicesState is open (ToDevicesCount is Java), so the last kind, a named
                    // offline device, takes the else branch.
                    else ->
                        context.getString(R.string.clipboard_sent_offline_device, (notice as OfflineDevice).name)
                }
                snackbarHostState.showSnackbar(message)
                // Clearing the notice stops this effect from repeating it.
                viewModel.updateState(viewModel.uiState.value.copy(sentNotice = null))
            }

            else -> {
                val state = uiState.value
                if (!state.copySuccess) return
                // Only the exact value "plain" selects the fallback message. Null or any other
                // format gets the generic copied message.
                val message = if (state.copyAppliedFormat == "plain") {
                    context.getString(R.string.clipboard_plain_fallback_copied)
                } else {
                    context.getString(R.string.clipboard_copied_to_phone)
                }
                snackbarHostState.showSnackbar(message)
                // Both copy fields are reset together on the view model's current state, after the
                // snackbar has closed.
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        copySuccess = false,
                        copyAppliedFormat = null,
                    ),
                )
            }
        }
    }
}
