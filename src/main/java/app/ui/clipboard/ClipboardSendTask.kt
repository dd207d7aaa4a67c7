/*
 * Sends one clipboard payload to the chosen devices and reports the outcome in the view model's UI
 * state. The run first checks that every selected device is eligible. It then publishes according
 * to the payload's kind and waits for recipient acks, mapping the verified state onto the UI.
 * Ownership of the target is checked again after each long call, so a task whose target is no
 * longer current returns without writing results. Errors other than cancellation are reported as
 * unconfirmed, and the finally block uses the shared stillActive flag to decide whether to clear
 * isPublishing.
 */
package app.ui.clipboard

import app.ui.remotefiles.RelaySupport
import com.foldpair.app.R
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.DeliveryStatus
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import recipients.eligibleRecipients
import app.clipboard3.Analytics
import app.clipboard3.ClipboardSessionIdentity

/**
 * Publishes one clipboard payload to the selected devices and then waits for the recipients' acks.
 *
 * `stillActive` is shared by reference with the caller; while it is still false when [run] ends,
 * the publishing flag is reset.
 */
internal class ClipboardSendTask(
    private val viewModel: ClipboardViewModel,
    private val target: ClipboardSessionIdentity,
    private val deviceIds: Set<String>,
    private val payload: ContentNode,
    private val threadId: String,
    private val stillActive: Ref.BooleanRef,
) {

        suspend fun run() {
        try {
            // ── Dispatch & verify recipients ──────────────────────────────
            if (!viewModel.isCurrentOwner(target)) return
            val context = viewModel.appContext
            val repository = viewModel.clipboardRepository
            val targetRecipientDevices = eligibleRecipients(
                viewModel.tokenStore.deviceId,
                viewModel.uiState.value.recipientDevices,
            )
            val eligibleTargetIds = targetRecipientDevices.map { it.deviceId }.toSet()
            // This is a strict all-or-nothing check. With deviceIds {A, B} and eligible ids {A},
            // it is false and nothing is published.
            val allTargetsEligible = deviceIds.all { it in eligibleTargetIds }
            if (!allTargetsEligible) {
                val failure = "A selected device is unavailable or not ready for encrypted clipboard — refresh and try again. [recipient_unavailable]"
                // While the recipient picker is open, only sendIssue carries the message
                // and error stays null.
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        sendIssue = failure,
                        error = if (viewModel.uiState.value.recipientPickerOpen) {
                            null
                        } else {
                            failure
                        },
                        deliveryStatus = DeliveryStatus.Failed,
                        recipientDeliveryStates = deviceIds.associateWith { DeliveryStatus.Failed },
                    ),
                )
                return
            }
            // Text is encoded as UTF-8 and PNG bytes are sent as they are, both through
            // publishEncrypted with a content type. Rich content goes through publishRichBundle,
            // which takes no identity. threadId is the client event id in every case.
            val eventId: Long? = when (val value = payload) {
                is TextContent -> repository.publishEncrypted(
                    identity = target,
                    contentType = "text/plain",
                    payload = value.value.toByteArray(Charsets.UTF_8),
                    recipientDeviceIds = deviceIds.toList(),
                    clientEventId = threadId,
                    richPayload = null,
                )
                is RichContent -> repository.publishRichBundle(
                    bundle = value.bundle,
                    recipientDeviceIds = deviceIds,
                    clientEventId = threadId,
                )
                is PngImage -> repository.publishEncrypted(
                    identity = target,
                    contentType = "image/png",
                    payload = value.pngBytes,
                    recipientDeviceIds = deviceIds.toList(),
                    clientEventId = threadId,
                    richPayload = null,
                )
            }
            // If ownership changed while publishing, this returns without any UI write.
            if (!viewModel.isCurrentOwner(target)) return
            // A null event id is treated as an unconfirmed publish. The failure text comes from
            // the pending event for this thread when one exists, and the generic message is used
            // otherwise.
            if (eventId == null) {
                val pending = repository.findPendingEvent(threadId)
                val clipboardFailure = pending?.let {
                    RelaySupport.describeClipboardStatus(it, context)
                } ?: "Clipboard sending could not be confirmed. Check the sign-in session and connection, then retry. [publish_unconfirmed]"
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        sendIssue = clipboardFailure,
                        error = if (viewModel.uiState.value.recipientPickerOpen) {
                            null
                        } else {
                            clipboardFailure
                        },
                        deliveryStatus = DeliveryStatus.Failed,
                        recipientDeliveryStates = deviceIds.associateWith { DeliveryStatus.Failed },
                    ),
                )
                return
            }
            // These steps run only after publishing returned an event id. They record the
            // recipients and clear the transfer id, payload and selected owner.
            viewModel.deviceRepository.recordRecipients(deviceIds)
            // The notice lists only those devices in the current UI list whose ids were selected,
            // in that list's order.
            val recipientDevices = viewModel.uiState.value.recipientDevices.filter { it.deviceId in deviceIds }
            viewModel.clearTransferId()
            viewModel.clearPayload()
            viewModel.clearSelectedOwner()
            // From here on, the finally block leaves isPublishing alone, and markUnconfirmed
            // treats the send as already published.
            stillActive.element = true
            val unknownDeviceTitle = context.getString(R.string.devices_unknown_device)
            viewModel.updateState(
                viewModel.uiState.value.withSendNotice(
                    sendNoticeFor(unknownDeviceTitle, recipientDevices),
                ),
            )
            viewModel.refreshSession()

            // ── Verify recipient acks ─────────────────────────────────────
            val verification = repository.publishAndAwaitAcks(
                eventId = eventId,
                recipientDeviceIds = deviceIds,
                attempts = 24,
                intervalMs = 500L,
            )
            if (!viewModel.isCurrentOwner(target)) return
            // This is read after the ack wait. Only the failure branch uses it, to keep its
            // message off the UI while the picker is open or publishing is set.
            val sendOutlivedSheet = viewModel.uiState.value.recipientPickerOpen ||
                viewModel.uiState.value.isPublishing

            when (verification.state) {
                DeliveryStatus.Delivered -> {
                    // Delivered: clear the pending send and reset the retry state
                    repository.clearPendingClipboard(threadId)
                    // The success flags are set only when one of the two helpers reports a
                    // delivered format. A Delivered state with neither flag changes no publish
                    // flags.
                    viewModel.setRetryState(RetryState(0, false))
                    val plainTextDelivered = ApiResponseHelpers.hasDeliveredPlainText(
                        verification.recipients,
                        payload is RichContent,
                    )
                    val alternateFormatDelivered = ApiResponseHelpers.hasDeliveredOtherFormat(
                        verification.recipients,
                        payload is RichContent,
                    )
                    if (plainTextDelivered || alternateFormatDelivered) {
                        viewModel.updateState(
                            viewModel.uiState.value.copy(
                                publishSuccess = true,
                                publishPlainTextFallback = plainTextDelivered,
                                publishFormatUnconfirmed = alternateFormatDelivered,
                            ),
                        )
                    }
                }
                // Pending returns without an error message and skips the analytics event and the
                // final session refresh.
                DeliveryStatus.Pending -> {
                    viewModel.refreshSession()
                    return
                }
                else -> {
                    if (!sendOutlivedSheet) {
                        val message = clipboardDeliveryHistoryMessage(verification.state)
                        viewModel.updateState(
                            viewModel.uiState.value.copy(
                                sendIssue = message,
                                error = message,
                                deliveryStatus = verification.state,
                            ),
                        )
                    }
                    return
                }
            }

            // An analytics failure is contained here, so it cannot reach the catch below and turn
            // a delivered send into an unconfirmed one.
            runCatching {
                Analytics.capture(
                    "feature_used",
                    mapOf(
                        "feature" to "clipboard_send",
                        "count_bucket" to Analytics.bucketCount(deviceIds.size),
                    ),
                )
            }

            viewModel.refreshSession()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, and it is never reported as
            // unconfirmed.
            throw error
        } catch (_: Exception) {
            // The send may already have reached recipients, so it is reported as unconfirmed rather than failed.
            markUnconfirmed()
        } finally {
            if (!stillActive.element) resetState()
        }
    }

    /**
     * Reports the delivery as unconfirmed to the current owner. Skipped when the send was
     * already published and the recipient picker is open or publishing is still in progress.
     */
    private fun markUnconfirmed() {
        if (!viewModel.isCurrentOwner(target)) return
        val state = viewModel.uiState.value
        // When stillActive is true and this check passes, the picker is closed. So with the picker
        // open, the update below is reached only when stillActive is false.
        if (stillActive.element && (state.recipientPickerOpen || state.isPublishing)) return
        val recipientPickerOpen = state.recipientPickerOpen
        // stillActive is true only after an event id came back, so the wording tells apart a send
        // that is known to be published from one that may not be.
        val message = if (stillActive.element) {
            "Clipboard sent, but delivery could not be confirmed. Check the history for its state. [delivery_unconfirmed]"
        } else {
            "Clipboard delivery is unconfirmed. Retry to check the existing send. [delivery_unconfirmed]"
        }
        // Unlike the earlier failure paths, an open picker here clears both sendIssue and error.
        viewModel.updateState(state.copy(
            sendIssue = if (recipientPickerOpen) null else message,
            error = if (recipientPickerOpen) null else message,
            deliveryStatus = DeliveryStatus.Unconfirmed,
        ))
    }

    /**
     * Only isPublishing is changed. Every other UI field is copied from the current state.
     */
    private fun resetState() {
        viewModel.updateState(viewModel.uiState.value.copy(
            isPublishing = false,
        ))
    }

}
