/*
 * Runs the OwnKeySetSyncContinuation inside the given session and then runs a follow-up action on
 * that session, both when the sync finishes and when it throws.
 */
package app.ui.files

import com.pritabex.app.data.repository.ContactFileOffer

internal class StartupJobLambda(
    private val mode: Int,
    private val repository: ContactFileOffer,
    private val state: FileUiOperation,
    private val viewModel: FilesViewModel,
) {
    suspend fun invoke() {
        try {
            viewModel.runWithSessionSuspend(state,
                OwnKeySetSyncContinuation(mode, repository, state, viewModel, null),
            );
        } catch (error: Throwable) {
            // Mode 0 uses FilesViewModelAction(viewModel, 22), and any other mode uses
            // ContactStateResetCallback(viewModel, 6). The error is rethrown once this action has
            // run.
            viewModel.runOnSession(
                state,
                if (mode == 0) FilesViewModelAction(viewModel, 22) else ContactStateResetCallback(viewModel, 6),
            );
            throw error;
        }
        viewModel.runOnSession(
            state,
            if (mode == 0) FilesViewModelAction(viewModel, 22) else ContactStateResetCallback(viewModel, 6),
        );
    }
}
