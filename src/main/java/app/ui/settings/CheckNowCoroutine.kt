package app.ui.settings

import android.content.Context
import com.pritabex.app.data.auth.AuthCredentials
import app.clipboard3.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * mode 0 signs out and finishes with onSignedOut. Any other mode runs the same sign-out flow but
 * finishes with onAccountDeleted.
 */
class CheckNowCoroutine(
    private val mode: Int,
    private val viewModel: SettingsViewModel,
    private val contact: AuthSessionSnapshot,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                // The key comes from the snapshot captured at launch, not the current session, and
                // may be null.
                val authToken: String? = contact.deviceKey
                viewModel.runSignOutFlow(
                    contact, context, AuthCredentials(authToken),
                ) { viewModel.onSignedOut() }
            }
            else -> {
                val authToken: String? = contact.deviceKey
                viewModel.runSignOutFlow(
                    contact, context, AuthCredentials(authToken),
                ) { viewModel.onAccountDeleted() }
            }
        }
    }
}
