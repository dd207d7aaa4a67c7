/*
 * Runs one file-contact security review action for ContactsViewModel: mode 0 resumes the transfer
 * through fileRepository, and any other mode sends it. If the signed-in identity still equals the
 * review's owner, blockedState is cleared and messageState gets a success or failure text.
 * loadingState returns to false in finally, even when the call throws or is cancelled.
 */
package app.ui.contacts

import com.foldpair.app.R
import com.pritabex.app.data.repository.FileContactSecurityReview
import kotlinx.coroutines.CoroutineScope

class SecurityCheckLambda(
    val mode: Int,
    val viewModel: ContactsViewModel,
    val account: FileContactSecurityReview,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val result = if (mode == 0) {
                viewModel.fileRepository.resumeTransfer(account)
            } else {
                viewModel.fileRepository.sendTransfer(account)
            }
            // The owner check skips the UI updates when the account changed while the call ran.
            result.fold(
                onSuccess = {
                    if (viewModel.tokenStore.currentIdentity() == account.owner) {
                        viewModel.blockedState.value = null
                        viewModel.messageState.value = viewModel.appContext.getString(
                            if (mode == 0) R.string.files_sec_accept else R.string.files_sec_verified,
                        )
                    }
                },
                onFailure = {
                    if (viewModel.tokenStore.currentIdentity() == account.owner) {
                        viewModel.blockedState.value = null
                        viewModel.messageState.value = viewModel.appContext.getString(R.string.files_contact_security_check_failed)
                    }
                },
            )
        } finally {
            viewModel.loadingState.value = false
        }
    }
}
