// FilesViewModel.importSharedFile of ClipboardSyncLambda: only compiler output (files/KeySetupContinuation) calls it, and the state it names exists nowhere; moved here verbatim, out of the build.
package app.ui.clipboard

fun FilesViewModel.importSharedFile(owner: FileUiOperation, fileUri: String?, triggerAutoDownload: Boolean) {
    viewModelScope.launch {
        try {
            try {
                runWithSessionSuspend(owner) {
                    importSharedFile(
                        fileUriString = fileUri,
                        triggerAutoDownload = triggerAutoDownload,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope still stops the coroutine. Any other failure
                // only drops the pending transfer.
                throw e
            } catch (e: Exception) {
                runWithSession(owner) {
                    setState { copy(pendingIncomingTransfer = null) }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the importing flag is always
            // cleared.
            runOnSession(owner) { copy(isImportingSharedFile = false) }
        }
    }
}

