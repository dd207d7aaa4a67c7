/*
 * Runs the sign-out flow for a captured session snapshot as a suspending block, then hands control
 * to the view-model completion callback that mode selects.
 */
package app.ui.settings

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

class CheckNowCoroutine(
    private val mode: Int,
    private val viewModel: SettingsViewModel,
    private val contact: AuthSessionSnapshot,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                // The snapshot captured at launch is signed out, not the current session.
                viewModel.runSignOutFlow(contact, context) { viewModel.onSignedOut() }
            }
            else -> {
                // Every mode other than 0 ends in the account-deleted callback instead.
                viewModel.runSignOutFlow(contact, context) { viewModel.onAccountDeleted() }
            }
        }
    }
}
