/*
 * Imports a contact's file keys onto this device after the user has compared a security code. All
 * of the work runs under the repository's mutex. First it prepares the owner's approval scope and
 * checks the stored approval JSON against the request. Next it fetches the device grant and
 * verifies it, then marks the JSON "confirmed". It unwraps the local keys with the device wrap key
 * and re-fetches the key set to make sure it has not moved. Only then does it store the keys in
 * custody, wipe them, complete the grant on the server and mark the JSON "imported".
 */
package com.pritabex.app.data.repository

import app.clipboard.CustodyState as ContactClipboardCustodyState
import app.clipboard.ContactClipboardGrant
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.CryptoHelpers
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.DeviceKeyStore
import com.google.gson.JsonObject
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.toPublicKeySet
import kotlinx.coroutines.sync.withLock
import com.pritabex.app.data.repository.FileApprovalRepository as ClipboardRepository
import com.pritabex.app.data.repository.OwnDeviceFileApproval as ContactClipboardOwnDeviceFileEnableRequest
import com.pritabex.app.data.repository.ApprovalException as ManualTransferStateException
import retrofit2.Response
import java.security.PrivateKey
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * grantRequest carries the ids, digest, revision, epoch and security code to match, and sessionId
 * is the code the user compared.
 */
class ContactKeyImportContinuation(
    val clipboardRepository: ClipboardRepository,
    val grantRequest: ContactClipboardOwnDeviceFileEnableRequest,
    val sessionId: String
) {

    /**
     * Every step runs inside approvalLock, so a concurrent run on the same repository waits until
     * this one leaves the block. Each failed check throws, and the steps after it are skipped.
     */
    suspend fun run() {
        clipboardRepository.approvalLock.withLock {
            // Passes false as allowReplace and the request's keysKept as reapprove. A null result
            // aborts with a message asking the user to refresh.
            val prepared =
                clipboardRepository.prepareKeyReplace(grantRequest.owner, false, grantRequest.keysKept)
                    ?: throw IllegalStateException("File security changed. Refresh to check it again.")
            val keySetResponse = prepared.keySet
            // This JsonObject is the one mutated and saved twice later, first with "confirmed" and
            // then with "imported", so both flags end up in the same stored record.
            val approvalJson = clipboardRepository.loadStoredApproval(prepared)
                ?: throw IllegalStateException("Required value was null.")
            // The stored request id goes through normalizeUuid before it is compared, and the
            // stored digest is compared as is. The prepared key set's directory revision and grant
            // epoch must also equal the request's, and requireVerified is handed the single
            // combined result.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                clipboardRepository.normalizeUuid(
                    ClipboardRepository.requireString(approvalJson, "request")
                ) == grantRequest.requestId &&
                    ClipboardRepository.requireString(approvalJson, "digest") == grantRequest.envelopeDigest &&
                    keySetResponse.directoryRevision == grantRequest.directoryRevision &&
                    keySetResponse.grantEpoch == grantRequest.grantEpoch
            )
            // The grant is fetched by requestId for the prepared owner through fetchVerified,
            // which yields the response body typed as the grant.
            val grant: ContactClipboardDeviceGrantResponse = clipboardRepository.runWithCustodyCheck(
                prepared,
                { clipboardRepository.api.getContactClipboardDeviceGrant(grantRequest.requestId, prepared.owner) }
            )
            val contactClipboardGrant = ContactClipboardGrant(grant)
            // The grant is checked against the sender (relayDomain), the receiver (participantId),
            // the request id, the account's deviceId, the decoded wrap public key, the public key
            // set and the prepared grant epoch.
            contactClipboardGrant.verify(
                prepared.senderId,
                prepared.receiverId,
                grantRequest.requestId,
                prepared.account.id,
                Base64.getDecoder().decode(prepared.wrapPublicKey),
                prepared.publicKeys,
                prepared.keySet.grantEpoch
            )
            // The grant's digest bytes are turned into URL-safe Base64 without padding, so the
            // request's envelopeDigest must use that same text form to match.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(contactClipboardGrant.envelopeDigest) == grantRequest.envelopeDigest
            )
            // The code derived from the grant's transcript must equal the code the user compared
            // (sessionId), and that code must also match the one shown for the request.
            ClipboardRepository.requireVerified(
                clipboardRepository,
                CryptoHelpers.shortAuthString(contactClipboardGrant.transcript) == sessionId &&
                    sessionId == grantRequest.securityCode
            )
            // "confirmed" is saved after every grant check passes but before any key is unwrapped
            // or stored. A saved confirmed flag therefore does not by itself mean the import
            // finished.
            approvalJson.addProperty("confirmed", true)
            clipboardRepository.saveApprovalState(prepared, approvalJson)
            // The pair's first element is the wrap public key, compared with the one prepared
            // earlier, and its second element is the Base64 private key decoded below.
            val wrap = clipboardRepository.wrapKeyStore.currentKeyPair()
                ?: throw IllegalStateException("Required value was null.")
            ClipboardRepository.requireVerified(clipboardRepository, wrap.first == prepared.wrapPublicKey)
            val wrapPrivateKey = Base64.getDecoder().decode(wrap.second)
            // The decoded wrap key is wiped whether or not unwrapping succeeds.
            val localKeys = try {
                // sessionId is passed as the compared code, which ties the unwrapping to the same
                // code checked above.
                contactClipboardGrant.unwrapLocalKeys(
                    prepared.publicKeys,
                    CryptoHelpers.contactClipboardWrapKey(wrapPrivateKey),
                    sessionId
                )
            } finally {
                wrapPrivateKey.v()
            }
            try {
                // The own key set is fetched again just before storing. The cast to Response of
                // the key set type is unchecked, so a response of another type would only fail
                // later, when its body is used.
                @Suppress("UNCHECKED_CAST")
                val keySetAfter: ContactClipboardKeySetResponse = clipboardRepository.runWithCustodyCheck(
                    prepared,
                    { ContactOwnKeySetFetch(clipboardRepository, prepared)() as Response<ContactClipboardKeySetResponse> }
                )
                // The key set must still be "current", with the same directory revision and grant
                // epoch as when prepared. Its public key hash must also equal the prepared one,
                // compared with MessageDigest.isEqual, so the keys stored match the server's keys
                // at this moment.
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
                // confirmKeySet forwards to ensureOwnerActive for the prepared owner.
                clipboardRepository.confirmKeySet(prepared)
                // The device key pair is read again and compared a second time. If the pair is
                // missing, the compare is made against null.
                val wrapKey = clipboardRepository.wrapKeyStore.currentKeyPair()
                ClipboardRepository.requireVerified(clipboardRepository, wrapKey?.first == prepared.wrapPublicKey)
                // Keys are stored while holding the tokens' lock for the prepared account.
                val localCustody: ContactKeyCustodyLoadResult = clipboardRepository.tokens.withOwnerLock(
                    prepared.account
                ) { clipboardRepository.custody.storeKeySet(localKeys) }
                // Any custody state other than Ready throws with code 0, and the import stops
                // before the grant is completed on the server.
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
            // The server-side completion of the grant happens only after the keys are stored in
            // custody and their private bytes are wiped.
            ApiResponseHelpers.joinRequestExists(
                grantRequest.requestId,
                { clipboardRepository.api.completeContactClipboardDeviceGrant(it, prepared.owner) }
            )
            // Failing to record the import is tolerated; only cancellation propagates.
            val importResult = runCatching {
                // The flag is added to the same JSON that already holds "confirmed".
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

// The names this continuation uses for the approval repository's members and the prepared
// request's fields.
private val ClipboardRepository.approvalLock get() = mutex
private val ClipboardRepository.wrapKeyStore get() = devices
/**
 * Forwards allowReplace and reapprove in that order to prepareApprovalRequest.
 */
private suspend fun ClipboardRepository.prepareKeyReplace(owner: ClipboardSessionIdentity, allowReplace: Boolean, reapprove: Boolean) =
    prepareApprovalRequest(owner, allowReplace, reapprove)
private fun ClipboardRepository.loadStoredApproval(prepared: ContactClipboardScope) = loadState(prepared)
private fun ClipboardRepository.normalizeUuid(value: String) = canonicalId(value)
private suspend fun ClipboardRepository.saveApprovalState(prepared: ContactClipboardScope, state: JsonObject) = saveState(prepared, state)
private suspend fun ClipboardRepository.confirmKeySet(prepared: ContactClipboardScope) = ensureOwnerActive(prepared.owner)
/**
 * Forwards the scope and the suspend call to fetchVerified, which returns the response body as T.
 */
private suspend fun <T : Any> ClipboardRepository.runWithCustodyCheck(prepared: ContactClipboardScope, call: suspend () -> Response<T>): T =
    fetchVerified(prepared, call)
/**
 * The returned pair is used as (public key, Base64 private key), judging by how its first and
 * second elements are handled above.
 */
private fun DeviceKeyStore.currentKeyPair() = loadVerifiedDeviceKeyPair()
private val ContactClipboardScope.senderId get() = relayDomain
private val ContactClipboardScope.receiverId get() = participantId
private val ContactClipboardScope.account get() = owner
private val ContactClipboardScope.wrapPublicKey get() = publicKey
private val ContactClipboardScope.publicKeys get() = publicKeySet
private val ClipboardSessionIdentity.id get() = deviceId
private val ContactKeyCustodyLoadResult.state get() = status
private fun CryptoHelpers.contactClipboardWrapKey(pkcs8: ByteArray): PrivateKey = parsePrivateKey(pkcs8)
private fun ContactClipboardGrant.unwrapLocalKeys(keySet: ContactClipboardPublicKeySet, key: PrivateKey, comparedCode: String): ContactClipboardLocalKeySet =
    openLocalKeySet(keySet, key, comparedCode)
/** Wipes the key bytes. */
private fun ByteArray.v() = fill(0)
