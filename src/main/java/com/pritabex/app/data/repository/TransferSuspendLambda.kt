/*
 * Packs one of four repository operations into a no-argument suspend function, chosen by kind:
 * consuming a contact invite, replacing a queued outbox transfer, syncing a server transfer into
 * the outbox, or running a replay check under a file lock. Each public constructor fixes the kind
 * and fills the shared fields with its own types. Because invoke casts the fields back according
 * to kind, the kind and the field types must always match.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.ConsumeContactInviteRequestDto
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferDto
import java.io.File
import app.clipboard.ClipboardSecurityException
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.ParsedInvite

class TransferSuspendLambda private constructor(
    val kind: Int,
    val repository: Any?,
    val source: Any?,
    val transferId: String,
    val payload: Any?,
    val item: Any?,
) : suspend () -> Any? {
    /**
     * For kind 0, transferId holds the invite code and payload holds the joining public key.
     */
    constructor(
        repository: ContactsRepository,
        invite: ParsedInvite?,
        transferId: String,
        session: ContactInviteSession,
        payload: String,
    ) : this(0, repository, invite, transferId, payload, session)

    constructor(
        repository: ManualTransferRepository,
        identity: DeviceIdentity,
        dto: ManualTransferDto,
        transferId: String,
    ) : this(2, repository, identity, transferId, null, dto)

    /**
     * For kind 1, payload carries the replacement value that is handed to the outbox.
     */
    constructor(
        repository: ManualTransferRepository,
        identity: DeviceIdentity,
        transferId: String,
        replacement: String,
        item: OutboxItem,
    ) : this(1, repository, identity, transferId, replacement, item)

    /**
     * For kind 3, payload holds the transfer context and item holds the admission.
     */
    constructor(
        core: ManualTransferE2eRepository,
        account: Scope,
        context: ManualTransferContext,
        transferId: String,
        admission: ManualTransferAdmission,
    ) : this(3, core, account, transferId, context, admission)

    override suspend fun invoke(): Any? = when (kind) {
        0 -> (repository as ContactsRepository).api.consumeContactInvite(
            ConsumeContactInviteRequestDto(
                inviteId = (source as ParsedInvite?)?.inviteId,
                inviteSecret = source?.secret,
                code = transferId,
                joiningDeviceName = (item as ContactInviteSession).deviceName,
                joiningPublicKey = payload as String,
                joiningUserId = item.accountId,
                joiningDeviceId = item.deviceId,
            ),
        )
        1 -> {
            val outbox = repository as ManualTransferRepository
            // The session identity is confirmed before the outbox is touched, and the DAO call's
            // result becomes the lambda's result.
            outbox.sessionStore.ensureCurrent(source as DeviceIdentity)
            outbox.outboxDao.replaceQueuedSingleTransfer(transferId, payload as String, item as OutboxItem)
        }
        2 -> {
            val outbox = repository as ManualTransferRepository
            val identity = source as DeviceIdentity
            val dto = item as ManualTransferDto
            outbox.sessionStore.ensureCurrent(identity)
            val previous = outbox.outboxDao.getById(dto.id)
            val resolved = outbox.resolveManualTransfer(dto)
            // A transfer queued for a specific user must resolve to that user and to no single device.
            if (previous?.targetRecipientUserId != null &&
                (resolved.receiverDeviceId.isNotEmpty() || resolved.counterpartUserId != previous.targetRecipientUserId)
            ) {
                // For example, a transfer queued for u1 that resolves to device d7, or to user u2,
                // throws here; one that resolves to no device and to u1 passes.
                throw ClipboardSecurityException("manual_e2e_wrong_recipient")
            }
            // The identity is confirmed again immediately before the upsert, after the lookup and
            // resolve steps.
            outbox.sessionStore.ensureCurrent(identity)
            outbox.outboxDao.upsert(ManualTransferRepository.toOutboxItem(resolved, previous, transferId))
            // Only these two statuses trigger cleanup, and nothing is deleted when there is no
            // earlier row or no local path.
            if (dto.status == "downloaded" || dto.status == "expired") {
                // The retained source copy is no longer needed once the transfer is done.
                outbox.sessionStore.runIfIdentity(identity) { previous?.localPath?.let { File(it).delete() } }
            }
            // Kind 2 reports true once the upsert has run.
            true
        }
        else -> {
            val core = repository as ManualTransferE2eRepository
            val account = source as Scope
            val context = payload as ManualTransferContext
            // The key is built from the sender account and the operation ID, for example
            // replay:a1:op9, so it is shared only by checks where both values are equal.
            core.withFileLock(
                account,
                "replay:${context.senderAccount}:${context.operationId}",
            ) { ManualTransferReplayCheck(core, account, context, transferId, item as ManualTransferAdmission, 1)() }
            // The check's outcome is not returned, so kind 3 yields Unit.
            Unit
        }
    }
}
