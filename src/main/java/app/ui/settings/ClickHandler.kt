/*
 * Turns a click into one of two settings actions, picked by the mode passed in at construction.
 * Each branch first checks the view model's UI state and then updates it at once. Only after that
 * does it launch the suspending work in viewModelScope. Both branches do nothing when
 * currentSession() returns null.
 */
package app.ui.settings

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Mode 0 starts over; any other mode submits the code sent by email. */
class ClickHandler(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val uiState = viewModel.mutableUiState
                val session = viewModel.currentSession()
                if (session != null) {
                    val value = uiState.value
                    // Reset runs only when it is enabled and, for a signed-in user, only after
                    // confirmation; for example, signedIn=true with resetConfirmed=false does
                    // nothing.
                    if (value.resetEnabled && (!value.signedIn || value.resetConfirmed)) {
                        // Setting resetLoading before the launch makes StartOverButtonContent show
                        // its spinner right away.
                        uiState.value = value.copy(resetLoading = true, resetError = null)
                        // The flag is read before the launch, so startOver gets the value as it
                        // was at the click.
                        val confirmed = value.resetConfirmed
                        viewModel.viewModelScope.launch {
                            viewModel.startOver(confirmed, session, context)
                        }
                    }
                }
            }
            else -> {
                val uiState = viewModel.mutableUiState
                val session = viewModel.currentSession()
                // A code is submitted only when the user is signed out or is linking an account.
                if (session != null && (!uiState.value.signedIn || uiState.value.linkingAccount)) {
                    val email = uiState.value.emailInput.trim()
                    val code = uiState.value.codeInput.trim()
                    if (code.isBlank()) {
                        // A code that is blank after trimming only sets an error, and nothing is
                        // launched.
                        uiState.value = uiState.value.copy(codeError = "Enter the code from your email")
                    } else {
                        val linking = uiState.value.linkingAccount
                        uiState.value = uiState.value.copy(verifyingCode = true, codeError = null)
                        viewModel.viewModelScope.launch {
                            viewModel.verifyEmailCode(linking, session, email, code, context)
                        }
                    }
                }
            }
        }
    }
}
