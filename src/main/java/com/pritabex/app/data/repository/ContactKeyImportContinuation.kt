package com.pritabex.app.data.repository

import account.ClipboardAccount
import clipboardkeys.ContactClipboardCustodyState
import app.clipboard.ContactClipboardGrant
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.CryptoHelpers
import clipboardkeys.CustodyUpdateLambda
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.toPublicKeySet
import kotlinx.coroutines.sync.withLock
import app.flow.internal.SuspendTask
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * Finishes an approved key import for this session. All steps run under the repository's approval
 * lock, so no other approval can change state partway through.
 */
class ContactKeyImportContinuation(
    val clipboardRepository: ClipboardRepository,
    val grantRequest: ContactClipboardOwnDeviceFileEnableRequest,
    val sessionId: String
) {

    suspend fun run() {
        clipboardRepository.approvalLock.withLock {
            // A null result from prepareKeyReplace ends the run with a message the user can act on
            // (refresh and check again).
            val prepared =
                clipboardRepository.prepareKeyReplace(grantRequest.owner, false, grantRequest.keysKept)
                    ?: throw IllegalStateException("File security changed. Refresh to check it again.")
            val keySetResponse = prepared.keySet
            val approvalJson = clipboardRepository.loadStoredApproval(prepared)
                ?: throw IllegalStateException("Required value was null.")
            // The stored approval must match this request's id, envelope digest, directory
            // revision and grant epoch. Any mismatch stops the run before a grant is requested.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                clipboardRepository.normalizeUuid(
                    ClipboardRepository.requireString(approvalJson, "request")
                ) == grantRequest.requestId &&
                    ClipboardRepository.requireString(approvalJson, "digest") == grantRequest.envelopeDigest &&
                    keySetResponse.directoryRevision == grantRequest.directoryRevision &&
                    keySetResponse.grantEpoch == grantRequest.grantEpoch
            )
            val grant: ContactClipboardDeviceGrantResponse = clipboardRepository.runWithCustodyCheck(
                prepared,
                OutboxActionLambda(clipboardRepository, grantRequest, prepared, null, 8)
            )
            val contactClipboardGrant = ContactClipboardGrant(grant)
            // Binds the grant to the sender, receiver, request, account, wrap public key, public
            // key set and grant epoch taken from the prepared state.
            contactClipboardGrant.verify(
                prepared.senderId,
                prepared.receiverId,
                grantRequest.requestId,
                prepared.account.id,
                Base64.getDecoder().decode(prepared.wrapPublicKey),
                prepared.publicKeys,
                prepared.keySet.grantEpoch
            )
            // The digest is compared as URL-safe Base64 without padding, the same form as
            // grantRequest.envelopeDigest.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(contactClipboardGrant.envelopeDigest) == grantRequest.envelopeDigest
            )
            // The granting device's key thumbprint must equal this session id, and that id must
            // also match the one stored on the request.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                CryptoHelpers.contactClipboardGrantThumbprint(contactClipboardGrant.devicePublicKey) == sessionId &&
                    sessionId == grantRequest.sessionId
            )
            // "confirmed" is saved before unwrapping. A later failure leaves the approval
            // confirmed but never marked imported.
            approvalJson.addProperty("confirmed", true)
            clipboardRepository.saveApprovalState(prepared, approvalJson)
            val wrap = clipboardRepository.wrapKeyStore.currentKeyPair()
                ?: throw IllegalStateException("Required value was null.")
            // The stored wrap key pair must still be the one the grant was wrapped for.
            ClipboardRepository.requireVerified(clipboardRepository, wrap.first == prepared.wrapPublicKey)
            val wrapPrivateKey = Base64.getDecoder().decode(wrap.second)
            // The decoded wrap key is wiped whether or not unwrapping succeeds.
            val localKeys = try {
                contactClipboardGrant.unwrapLocalKeys(
                    prepared.publicKeys,
                    CryptoHelpers.contactClipboardWrapKey(wrapPrivateKey),
                    sessionId
                )
            } finally {
                wrapPrivateKey.v()
            }
            try {
                // The key set is fetched again after unwrapping. It must still be current, at the
                // same revision and epoch, with a binding hash equal to the prepared public keys.
                // MessageDigest.isEqual compares the hashes in constant time.
                val keySetAfter: ContactClipboardKeySetResponse = clipboardRepository.runWithCustodyCheck(
                    prepared,
                    ContactOwnKeySetFetch(clipboardRepository, prepared, null)
                )
                ClipboardRepository.requireVerified(
                    clipboardRepository,
                    keySetAfter.state == "current" &&
                        keySetAfter.directoryRevision == prepared.keySet.directoryRevision &&
                        keySetAfter.grantEpoch == prepared.keySet.grantEpoch &&
                        MessageDigest.isEqual(
                            keySetAfter.toPublicKeySet().hash(),
                            prepared.publicKeys.hash()
                        )
                )
                clipboardRepository.confirmKeySet(prepared)
                val wrapKey = clipboardRepository.wrapKeyStore.currentKeyPair()
                // The wrap key is checked again after confirmKeySet, because the store may have
                // changed while the key set was being confirmed.
                ClipboardRepository.requireVerified(clipboardRepository, wrapKey?.first == prepared.wrapPublicKey)
                val localCustody: ContactKeyCustodyLoadResult = clipboardRepository.custodyStore.updateCustody(
                    prepared.account,
                    CustodyUpdateLambda(22, clipboardRepository, localKeys)
                )
                // Any custody state other than Ready throws with code 0.
                if (localCustody.state != ContactClipboardCustodyState.Ready) {
                    throw ManualTransferStateException(
                        "File keys could not be saved. Existing keys were preserved.",
                        0
                    )
                }
            } finally {
                // Private key material is wiped on both the success and the failure path.
                localKeys.receivePrivatePkcs8.v()
                localKeys.signingPrivatePkcs8.v()
            }
            ApiResponseHelpers.joinRequestExists(
                grantRequest.requestId,
                SuspendTask(clipboardRepository, prepared, null, 5)
            )
            // Failing to record the import is tolerated; only cancellation propagates.
            val importResult = runCatching {
                approvalJson.addProperty("imported", true)
                clipboardRepository.saveApprovalState(prepared, approvalJson)
            }
            val failure = importResult.exceptionOrNull()
            if (failure is CancellationException) {
                throw failure
            }
        }
    }
}
