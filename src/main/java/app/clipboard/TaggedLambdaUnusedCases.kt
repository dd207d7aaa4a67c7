// Cases of TaggedLambda that nothing in the app constructs; their owners hold the logic; kept as they stand, out of the build.
package app.clipboard

import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import androidx.work.impl.foreground.SystemForegroundService
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardHelper
import app.clipboard3.PendingClipboardPublish
import app.clipboard3.WriteResult
import app.contacts.ContactEntry
import app.contacts.ContactPresence
import app.ui.devices.DeviceActionCoroutine
import app.ui.devices.DeviceMenuVisibility
import app.ui.devices.DevicesViewModel
import app.ui.files.FileUiOperation
import app.ui.files.FilesViewModel
import app.ui.files.FilesViewModelAction
import app.ui.files.ShareLinkHandoffState
import app.ui.files.ShareLinkHandoff
import app.ui.files.setFlagState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.RequestToken
import com.foldpair.app.R
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.PendingJoinRequestsResponse
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ClipboardWriteVerifier
import com.pritabex.app.data.repository.ContactDeviceGrantRepository
import com.pritabex.app.data.repository.ContactKeyRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.ApprovalException
import com.pritabex.app.data.repository.GrantRequestContext
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.repository.SessionTask
import com.pritabex.app.data.repository.TransferScope
import com.pritabex.app.data.repository.VerifiedDeviceGrant
import com.pritabex.app.service.NotificationActionReceiver
import com.pritabex.app.util.OwnedIncomingFileProvider
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import retrofit2.Response

    /**
     * Argument order differs from the field order: the repository goes to first and the context to
     * third, which is where tags 3 and 4 read them.
     */
    constructor(
        context: CoroutineContext,
        repository: DeviceRepository,
        second: Any?,
        fourth: Any?,
        tag: Int,
    ) : this(tag, repository, second, context, fourth)

    constructor(
        approved: Ref.BooleanRef,
        approval: OwnDeviceFileApproval,
        viewModel: FilesViewModel,
        error: Exception,
    ) : this(13, approval, viewModel, error, approved)

            0 -> {
                val verifier = first as ClipboardWriteVerifier
                val entry = second as ContactClipboardApplyJournalEntry
                val context = third as CoroutineContext
                val flag = fourth as Ref.BooleanRef
                verifier.invoke(
                    entry.applyAttemptId,
                    CoroutineContextLambda(context, 2),
                    ContextFlagLambda(0, context, flag),
                ) as WriteResult?
            }
            // This is a compare-and-set: the replacement is saved only if the stored value still
            // equals expected. A successful swap to null also returns null, the same as a lost
            // race.
            2 -> {
                val repository = first as ClipboardRepository
                val identity = second as ClipboardSessionIdentity
                val expected = third as PendingClipboardPublish?
                val replacement = fourth as PendingClipboardPublish?
                if (repository.tokenStore.getPendingPublishFor(identity) == expected &&
                    repository.tokenStore.savePendingPublish(identity, replacement)
                ) {
                    replacement
                } else {
                    null
                }
            }
            3 -> {
                val context = third as CoroutineContext
                val repository = first as DeviceRepository
                val response = second as Response<*>
                val session = fourth as AuthSessionSnapshot
                context.ensureActive()
                val pendingRequests = repository.pendingJoinRequests
                val requests =
                    (response.body() as PendingJoinRequestsResponse?)?.requests ?: emptyList()
                val localDeviceId = session.sessionId
                // Hide the join request this device itself made.
                val visible =
                    if (localDeviceId != null && !localDeviceId.isBlank()) {
                        requests.filter { it.joiningDeviceId != localDeviceId }
                    } else {
                        requests
                    }
                pendingRequests.value = visible
                Unit
            }
            4 -> {
                val context = third as CoroutineContext
                val repository = first as DeviceRepository
                val session = second as AuthSessionSnapshot
                val devices = fourth as ArrayList<CachedDevice>
                context.ensureActive()
                // The previous session must be read before lastSession is overwritten below, or
                // sameAccount would compare the session with itself.
                val previous = repository.lastSession
                val sameAccount = previous != null && previous.serverUrl == session.serverUrl && previous.userId == session.userId
                val (stored, displayed) = repository.deviceDao.replaceAndReadForRefresh(devices)
                repository.lastSession = session
                repository.devicesState.value = displayed
                // Stored rows are returned only when the account is unchanged, so rows from one
                // account never seed another. If two rows share a deviceId, the later one wins.
                if (sameAccount) {
                    stored.associateBy { it.deviceId }
                } else {
                    emptyMap()
                }
            }
            5 -> {
                val repository = first as ManualTransferRepository
                val transferId = second as String
                val sessionId = third as String?
                val identity = fourth as ClipboardSessionIdentity
                // Any single condition marks the transfer as stopped. A null sessionId counts as
                // stale whenever the tracker reports a non-null session.
                repository.cancellations.isCancelled(transferId) ||
                    repository.isWaitingForWifi() ||
                    sessionId != repository.sessionTracker.currentSessionId() ||
                    !repository.sessionStore.isCurrent(identity)
            }
            6 -> {
                val repository = first as ContactKeyRepository
                val relayDomain = second as String
                val participantId = third as String
                val staleHash = fourth as ByteArray
                val store = repository.custodyStore
                // The session is read before the lock is taken. Only the slot checks and the reads
                // run under ContactKeyCustodyStore.lock.
                val session = store.sessionStore?.sessionFor(relayDomain)
                synchronized(ContactKeyCustodyStore.lock) {
                    // A blocked slot, or one that does not match the session, reports Unavailable
                    // without reading the record.
                    if (!ContactKeyCustodyStore.blockedSlots.contains(
                            store.namespace + ContactKeyCustodyStore.slotKey(relayDomain, participantId),
                        ) &&
                        store.matchesSession(relayDomain, participantId, session)
                    ) {
                        val slot = store.slot(relayDomain, participantId)
                        val record = slot.readRecord()
                        var loaded =
                            if (record != null) {
                                slot.open(record)
                            } else {
                                CustodySlot.empty()
                            }
                        val keySet = loaded.keySet
                        // Keys matching the stale hash are discarded instead of returned.
                        if (loaded.state == CustodyState.Ready && keySet != null &&
                            MessageDigest.isEqual(keySet.publicKeySet.hash(), staleHash)
                        ) {
                            // If the discard succeeds the result is Missing. If it fails the
                            // result is Unavailable, so the stale keys are never handed back.
                            loaded =
                                if (store.discard(relayDomain, participantId)) {
                                    ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
                                } else {
                                    ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                                }
                        }
                        loaded
                    } else {
                        ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                    }
                }
            }
            7 -> {
                val repository = first as ContactDeviceGrantRepository
                val request = second as GrantRequestContext
                val prepared = third as PreparedContactDeviceGrant
                val wire = fourth as ContactClipboardDeviceGrantResponse
                val verifiedGrant = repository.verifiedGrant
                val identity = request.identity
                // Each field is decoded and checked before any framing, so malformed input throws
                // before verifiedGrant is touched.
                val grantingKey = ContactClipboardGrant.decodeBoundedKey(wire.grantingDevicePublicKey, 80, 160)
                CryptoHelpers.parsePublicKey(grantingKey)
                val joiningKey = ContactClipboardGrant.decodeBoundedKey(wire.joiningDevicePublicKey, 80, 160)
                CryptoHelpers.parsePublicKey(joiningKey)
                // The key-set hash and the nonce must decode to exactly 32 and 12 bytes.
                val keySetHash = CryptoHelpers.decodeBase64UrlFixed(32, wire.keySetHash)
                val nonce = CryptoHelpers.decodeBase64UrlFixed(12, wire.nonce)
                val ciphertext = ContactClipboardGrant.decodeBoundedKey(wire.ciphertext, 97, 1024)
                // The relay domain must already be in normalized form. A value that normalizing
                // would change is rejected, not rewritten.
                require(wire.relayDomain == CryptoHelpers.normalizeOrigin(wire.relayDomain))
                require(wire.grantEpoch > 0L)
                require(!wire.grantingDeviceId.isBlank() && wire.grantingDeviceId.length <= 128)
                require(!wire.joiningDeviceId.isBlank() && wire.joiningDeviceId.length <= 128)
                // The label and field order here fix both the envelope digest and the fingerprint.
                // Reordering them breaks verification of existing grants.
                val grantFrame =
                    CryptoHelpers.concatWithLabel(
                        "pritabex-contact-device-grant-v1",
                        CryptoHelpers.encodeUtf8WithLength(wire.relayDomain),
                        CryptoHelpers.uuidToBytes(wire.ownerParticipantId),
                        CryptoHelpers.uuidToBytes(wire.joinRequestId),
                        CryptoHelpers.encodeUtf8WithLength(wire.grantingDeviceId),
                        CryptoHelpers.withLengthPrefix(grantingKey),
                        CryptoHelpers.encodeUtf8WithLength(wire.joiningDeviceId),
                        CryptoHelpers.withLengthPrefix(joiningKey),
                    )
                // The envelope digest must cover the grant frame and every carried field.
                require(
                    MessageDigest.isEqual(
                        CryptoHelpers.sha256(
                            CryptoHelpers.concatWithLabel(
                                "pritabex-contact-custody-carrier-v1",
                                grantFrame,
                                CryptoHelpers.uint64Bytes(wire.grantEpoch),
                                keySetHash,
                                nonce,
                                ciphertext,
                            ),
                        ),
                        CryptoHelpers.decodeBase64UrlFixed(32, wire.envelopeDigest),
                    ),
                )
                // The fingerprint covers only the grant frame, not the epoch, nonce or ciphertext.
                val fingerprint = CryptoHelpers.shortAuthString(grantFrame)
                // The identity comes from the request context, not from the wire response.
                verifiedGrant.value = VerifiedDeviceGrant(identity, prepared, fingerprint)
                Unit
            }
            8 ->
                NotificationActionReceiver.handleIdentityAction(
                    first as NotificationActionReceiver,
                    second as Context,
                    third as Intent,
                    fourth as ClipboardSessionIdentity,
                )
            // The snapshot is returned through the ObjectRef. The lambda itself returns Unit.
            9 -> {
                (first as Ref.ObjectRef<Any?>).element =
                    ClipboardHelper.readSnapshot(second as Context, third as String, fourth as String)
                Unit
            }
            12 -> {
                val viewModel = first as FilesViewModel
                val context = second as Context
                val identityState = third as MutableState<ClipboardSessionIdentity?>
                val dialogState = fourth as MutableState<Boolean>
                val sessionStore = viewModel.sessionStore
                val identity = sessionStore.currentIdentity()
                // Without an identity, only the sign-in message is shown and the dialog stays
                // closed.
                if (identity == null) {
                    viewModel.showMessage(context.getString(R.string.files_msg_sign_in))
                } else {
                    identityState.value = identity
                    val action = FilesViewModelAction(viewModel, 12)
                    val operation =
                        sessionStore.runWithIdentity(
                            SessionTask(viewModel, identity, true, "contacts", action, 2),
                        ) as FileUiOperation?
                    if (operation != null) {
                        viewModel.viewModelScope.launch(block = androidx.lifecycle.k0_2(viewModel, operation, null, 13))
                    }
                    // The dialog opens even when runWithIdentity returns no operation.
                    setFlagState(dialogState, true)
                }
                Unit
            }
            13 -> {
                val approved = fourth as Ref.BooleanRef
                val approval = first as OwnDeviceFileApproval
                val viewModel = second as FilesViewModel
                val error = third as Exception
                // Reporting happens only when this device itself was approved. It falls back to
                // the exception's simple class name when there is no code.
                if (approved.element && approval.approvedThisDevice) {
                    val coded = error as? CodedException
                    val reason = coded?.code ?: error.javaClass.simpleName
                    try {
                        io.sentry.Sentry.withScope(SentryEventReporter(reason, 19))
                    } catch (reportError: Exception) {
                        // Reporting must never break the approval flow.
                    }
                }
                val messages = viewModel.messages
                val element = approved.element
                val message: String =
                    if (element && approval.approvedThisDevice) {
                        "This phone was approved, but receive setup did not finish. Tap Set up contact files to retry."
                    } else if (element) {
                        "File keys were imported safely, but receive setup did not finish. Tap Set up contact files to retry."
                    } else {
                        val approvalError = error as? ApprovalException
                        val approvalMessage = approvalError?.message
                        if (approvalMessage != null) {
                            // This exact text opens the keys-differ dialog. Any change to the
                            // wording makes it fall through to the plain message.
                            if (approvalMessage ==
                                "Existing file keys differ. Review them on the device that holds them."
                            ) {
                                viewModel.pendingApproval = approval.request
                                viewModel.keysDifferDialog.value = true
                                val string =
                                    viewModel.appContext.getString(R.string.files_own_security_keys_differ)
                                // The outcome is reported before the message is posted.
                                viewModel.reportApprovalOutcome(string, "refused", true)
                                viewModel.appContext.getString(R.string.files_own_security_keys_differ)
                            } else {
                                approvalMessage
                            }
                        } else {
                            "File approval could not be verified. Existing keys were preserved. Refresh to retry."
                        }
                    }
                messages.value = message
                Unit
            }
            14 -> {
                val viewModel = second as FilesViewModel
                val context = third as Context
                val uri = fourth as Uri
                // A failed permission grant is ignored, so a display name is still returned.
                runCatching {
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // Falls back to "file" when no display name can be found.
                FilesViewModel.displayNameFor(viewModel, context, uri) ?: "file"
            }
            15 -> {
                val file = first as File?
                val viewModel = second as FilesViewModel
                val context = third as Context
                val onResult = fourth as (File?) -> Unit
                // A null file gets a message that depends on whether transfers are waiting for
                // Wi-Fi. onResult still receives the null.
                if (file == null) {
                    val messageId =
                        if (viewModel.transfers.isWaitingForWifi()) {
                            R.string.files_download_waiting_for_wifi
                        } else {
                            R.string.files_download_failed
                        }
                    viewModel.messages.value = context.getString(messageId)
                }
                onResult(file)
                Unit
            }
            16 -> {
                val viewModel = first as FilesViewModel
                val contact = second as ContactEntry
                val context = third as Context
                val count = fourth as Ref.IntRef
                // count is read when the lambda runs, so it reflects any updates made after
                // construction.
                viewModel.messages.value = (
                    if (contact.presence == ContactPresence.Offline) {
                        context.getString(
                            R.string.files_sent_contact_offline,
                            count.element,
                            contact.displayName(),
                        )
                    } else {
                        context.getString(
                            R.string.files_sent_contact_online,
                            count.element,
                            contact.displayName(),
                        )
                    }
                )
                Unit
            }
            17 -> {
                val viewModel = first as FilesViewModel
                val error = second as Exception
                val scope = third as Ref.ObjectRef<*>
                val label = fourth as Ref.ObjectRef<*>
                // Both refs are read at call time, so any later assignments to them are seen.
                viewModel.handleSendFailure(error, scope.element as TransferScope?, label.element as String?)
                Unit
            }
            18 -> {
                val handoff = first as ShareLinkHandoff
                val copyToClipboard = second as (String) -> Unit
                val onCompleted = third as () -> Unit
                val onDone = fourth as () -> Unit
                // The callbacks run only when the attempt returns true. onDone then always runs,
                // and onCompleted only on Completed.
                if (handoff.attempt(ShareLinkHandoffState.CopyFailed, copyToClipboard)) {
                    if (handoff.feedback.result.value == ShareLinkHandoffState.Completed) {
                        onCompleted()
                    }
                    onDone()
                }
                Unit
            }
            19 -> {
                val menuVisibility = first as DeviceMenuVisibility
                val viewModel = second as RemoteBrowseViewModel
                val device = third as RemoteDeviceInfo
                val token = fourth as RequestToken
                // The menu is hidden before browsing starts.
                menuVisibility.invoke(false)
                viewModel.browse(device, token)
                Unit
            }
            21 -> {
                val browser = first as BrowseViewModel
                val onClose = second as () -> Unit
                val firstVisible = third as MutableState<Boolean>
                val secondVisible = fourth as MutableState<Boolean>
                // Both flags are cleared and the browser is closed before onClose runs.
                firstVisible.value = false
                secondVisible.value = false
                browser.close()
                onClose()
                Unit
            }
            else ->
                OwnedIncomingFileProvider.queryOwnedFile(
                    first as Uri,
                    second as OwnedIncomingFileProvider,
                    third as String,
                    fourth as Array<String>,
                )
