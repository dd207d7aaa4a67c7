/*
 * A click handler that works only while the boolean state is false. It runs
 * JoinViewActions(viewModel, 2) through the view model's tokenStore.runLocked and treats the
 * result as a Boolean. On true it sets the state, so later clicks do nothing, and then calls
 * onAuthorized. On false it calls onUnauthorized, and only when kind is 0 does it first set
 * isLoading to false in the view model's UI state.
 */
package app.auth

import androidx.compose.runtime.MutableState

class JoinButtonAction(
    private val state: MutableState<Boolean>,
    private val viewModel: SignInViewModel,
    private val onAuthorized: () -> Unit,
    private val onUnauthorized: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                if (!state.value) {
                    if (viewModel.tokenStore.runLocked(JoinViewActions(viewModel, 2)) as Boolean) {
                        // The flag is set before onAuthorized runs, so a click that arrives during
                        // that callback is already ignored.
                        state.value = true
                        onAuthorized()
                    } else {
                        // Lock not acquired: clear the busy flags before reporting back.
                        val flow = viewModel._uiState
                        flow.value = flow.value.copy(
                            isLoading = false,
                        )
                        onUnauthorized()
                    }
                }
            }
            else -> {
                if (!state.value) {
                    if (viewModel.tokenStore.runLocked(JoinViewActions(viewModel, 2)) as Boolean) {
                        state.value = true
                        onAuthorized()
                    } else {
                        onUnauthorized()
                    }
                }
            }
        }
    }
}
