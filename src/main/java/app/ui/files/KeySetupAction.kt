/*
 * Runs a repository call for a contact security review inside runWithSessionSuspend for one
 * operation, then runs a follow-up callback through runOnSession in every case. Kind 0 pairs
 * RepositoryCallLambda kind 0 with FilesViewModelAction 25; other kinds pair lambda kind 1 with
 * ContactStateResetCallback 19.
 */
package app.ui.files

import com.pritabex.app.data.repository.FileContactSecurityReview
import kotlinx.coroutines.CoroutineScope

class KeySetupAction(
    val kind: Int,
    val keys: FileContactSecurityReview,
    val operation: FileUiOperation,
    val viewModel: FilesViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                try {
                    viewModel.runWithSessionSuspend(operation) {
                        RepositoryCallLambda(0, keys, operation, viewModel)()
                    }
                } finally {
                    viewModel.runOnSession(operation, FilesViewModelAction(viewModel, 25))
                }
            }

            else -> {
                try {
                    viewModel.runWithSessionSuspend(operation) {
                        RepositoryCallLambda(1, keys, operation, viewModel)()
                    }
                } finally {
                    viewModel.runOnSession(operation, ContactStateResetCallback(viewModel, 19))
                }
            }
        }
    }
}
