// ClipboardSyncCoroutine.prepareContactSend, which nothing calls, and its imports; kept out of the build.
import android.content.ClipData
import app.flow.ActionCoroutine
import app.ui.clipboard.ClipDataLoader
import app.ui.clipboard.ContactClipboardViewModel
    suspend fun prepareContactSend(
        viewModel: ContactClipboardViewModel,
        identity: DeviceIdentity,
        eventId: Long,
        context: Context,
        clipData: ClipData,
    ) {
        try {
            val result = withContext(Dispatchers.IO, ClipDataLoader(context, clipData))
            val snapshot = result?.first
            val opened = result?.second ?: false
            // A load finished for an old owner or revision is discarded, and its snapshot is
            // closed below.
            if (viewModel.isCurrentOwner(identity) && eventId == viewModel.revision) {
                if (snapshot == null) {
                    viewModel.showError("[clipboard_nothing_to_send]")
                    return
                }
                viewModel.replaceSession(snapshot)
                viewModel.streamOpen = opened
                viewModel.updateState(viewModel.uiState.value.copy(streamOpen = opened))
                viewModel.pendingTransfer = identity
                val (recipients, hasMoreRecipients) = withContext(Dispatchers.IO, ActionCoroutine(viewModel))
                // The session is compared by reference, so a snapshot replaced during the
                // recipient load is treated as stale.
                if (viewModel.isCurrentOwner(identity) && eventId == viewModel.revision && viewModel.session === snapshot) {
                    viewModel.updateState(
                        viewModel.uiState.value.copy(
                            statusMessage = null,
                            recipients = recipients,
                            hasMoreRecipients = hasMoreRecipients,
                            showRecipientPicker = true,
                            selectedRecipientId = null,
                            recipientFilter = "",
                        ),
                    )
                    return
                }
                // The request is stale: release the snapshot it opened.
                if (viewModel.session === snapshot) {
                    viewModel.replaceSession(null)
                } else {
                    snapshot.close()
                }
                return
            }
            snapshot?.close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (viewModel.isCurrentOwner(identity)) {
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        statusMessage = "Could not prepare contact sending. Check the clipboard and connection, then retry. [contact_prepare_failed]",
                        errorMessage = "Could not prepare contact sending. Check the clipboard and connection, then retry. [contact_prepare_failed]",
                    ),
                )
            }
        } finally {
            // Runs on every path, including early returns and cancellation, so the preparing flag
            // is never left set.
            viewModel.updateState(viewModel.uiState.value.copy(isPreparingRecipients = false))
        }
    }
