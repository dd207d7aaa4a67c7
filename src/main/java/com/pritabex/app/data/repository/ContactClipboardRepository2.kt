/*
 * Builds encrypted key-set grants for this account's own pending devices and uploads them to the
 * server. syncOwnDeviceGrants first loads the verified local device key pair. It then checks that
 * the stored key set is Ready and bound to the current relay origin and participant, fetches the
 * pending devices and requires the server's key-set hash to match the local one. Next it encrypts
 * one grant per device, publishes the key set and puts the grants. The session identity is checked
 * again after each network call, so results that belong to a replaced identity are dropped.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ManualTransferCrypto
import com.pritabex.app.data.model.ContactClipboardAutoDeviceGrantsPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantWire
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Provider
import kotlin.coroutines.cancellation.CancellationException

/**
 * The device and relay key stores come through Provider, so they are created only when get() is
 * called, and a failure there is caught.
 */
class ContactClipboardRepository2 @Inject constructor(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ManualTransferCrypto.ClipboardKeySetStore,
    private val trustStore: ManualTransferCrypto.ContactTrustStore,
    private val localKeyProvider: Provider<DeviceKeyStore>,
    private val relayKeyProvider: Provider<RelayOriginKeyStore>
) {
    private val cache = LinkedHashMap<String, Any>()
    private val cachedState = AtomicReference<ContactClipboardState?>()
    private val syncing = AtomicBoolean(false)
    private val lock = Any()

    class VaultLockedException : Exception()

    private class ResolvedRequest(val request: ContactClipboardRemoteRequest, val wrappedKey: String)
    private class ResolvedParticipant(
        val participantId: String,
        val source: String,
        val relayDomain: String?,
        val label: String?
    )

    private class Resolved(
        val participant: ResolvedParticipant,
        val directoryEntry: ContactClipboardDirectoryEntry,
        val ownerFingerprint: String,
        val contactFingerprint: String,
        val bindingHash: ByteArray,
        val privateKey: ManualTransferCrypto.P256MlKem768PrivateKey,
        val candidate: P256MlKem768PublicKey,
        val matchedContacts: List<ClipboardContactPeerDirectoryEntryDto>
    )

    /**
     * Creates key-set grants for this account's pending devices and uploads them.
     * Returns the number of grants the server saved, or 0 when nothing was done or anything failed.
     */
    suspend fun syncOwnDeviceGrants(): Int {
        // Without an identity there is no session, so the method returns before any work is done.
        val identity = sessionStore.getIdentity() ?: return 0
        try {
            // A missing server URL becomes an empty string here. The normalized origin must equal
            // the key set's relayDomain checked below.
            val relayDomain = ManualTransferCrypto.CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
            val localDeviceKeys = runCatching { localKeyProvider.get() }.getOrNull() ?: return 0
            val localPair = runCatching { localDeviceKeys.loadVerifiedDeviceKeyPair() }.getOrNull() ?: return 0
            // The pair holds Base64 keys, with the public key first and the private key second. A
            // decode or parse failure yields 0 rather than an exception.
            val grantingPublicKey = runCatching { Base64.getDecoder().decode(localPair.first) }.getOrNull() ?: return 0
            val grantingPrivateKey = runCatching {
                ManualTransferCrypto.CryptoHelpers.parsePrivateKey(Base64.getDecoder().decode(localPair.second))
            }.getOrNull() ?: return 0
            val participantId = resolveParticipantId(null, identity)?.participantId ?: return 0
            val localState = keyStore.readKeySetState(relayDomain, participantId)
            val local = localState.keySet ?: return 0
            // Grants are made only from a key set in Ready custody whose relay domain and
            // participant id match the current ones.
            if (localState.custody != ManualTransferCrypto.CustodyState.Ready ||
                local.publicKeySet.relayDomain != relayDomain ||
                local.publicKeySet.participantId != participantId
            ) return 0

            val pendingResponse = api.getPendingOwnDeviceGrants(identity)
            // The identity can change while the request is suspended, and a response for an old
            // identity is discarded.
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            if (!pendingResponse.isSuccessful) {
                // The error body is closed so the HTTP connection is released.
                pendingResponse.errorBody()?.close()
                return 0
            }
            val pending = pendingResponse.body() ?: return 0
            // Non-positive revision or epoch values are rejected. MessageDigest.isEqual compares
            // the hashes in constant time. If the server hash cannot be parsed to 32 bytes, the
            // whole method returns 0, not just this check.
            if (pending.devices.isEmpty() ||
                pending.directoryRevision <= 0L ||
                pending.grantEpoch <= 0L ||
                !MessageDigest.isEqual(local.publicKeySet.hash(), runCatching { ManualTransferCrypto.CryptoHelpers.toFixedLength32(pending.keySetHash) }.getOrNull() ?: return 0)
            ) return 0

            val grants = ArrayList<ContactClipboardDeviceGrantWire>()
            // At most 32 devices are handled per call. With 40 pending devices, only the first 32
            // are processed in this run.
            for (target in pending.devices.take(32)) {
                val joiningDeviceId = target.deviceId.trim()
                val publicKey = target.e2ePublicKey.trim()
                // The granting device itself and entries with a blank id or key are skipped.
                if (joiningDeviceId.isEmpty() || joiningDeviceId == identity.deviceId || publicKey.isEmpty()) continue
                val joiningPublicKey = runCatching { Base64.getDecoder().decode(publicKey) }.getOrNull() ?: continue
                // Each grant gets a fresh random lowercase UUID as its join request id. If one
                // device's grant fails, only that device is skipped.
                val grant = runCatching {
                    ManualTransferCrypto.ContactGrantCrypto.createDeviceGrant(
                        localKeySet = local,
                        joinRequestId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        grantingDeviceId = identity.deviceId,
                        grantingDevicePublicKey = grantingPublicKey,
                        grantingDevicePrivateKey = grantingPrivateKey,
                        joiningDeviceId = joiningDeviceId,
                        joiningDevicePublicKey = joiningPublicKey,
                        grantEpoch = pending.grantEpoch
                    )
                }.getOrNull() ?: continue
                grants.add(
                    ContactClipboardDeviceGrantWire(
                        relayDomain = grant.relayDomain,
                        ownerParticipantId = grant.ownerParticipantId,
                        joinRequestId = grant.joinRequestId,
                        grantingDeviceId = grant.grantingDeviceId,
                        grantingDevicePublicKey = grant.grantingDevicePublicKey,
                        joiningDeviceId = grant.joiningDeviceId,
                        joiningDevicePublicKey = grant.joiningDevicePublicKey,
                        grantEpoch = grant.grantEpoch,
                        keySetHash = grant.keySetHash,
                        nonce = grant.nonce,
                        ciphertext = grant.ciphertext
                    )
                )
            }
            // When no grant was built, the key set is not published and nothing is uploaded.
            if (grants.isEmpty()) return 0

            // The key set is published before the upload, and the result of that call is not
            // checked here.
            publishKeySet(identity)
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            // The directory revision read with the pending list is sent back with the grants.
            val response = api.putAutoOwnDeviceGrants(
                ContactClipboardAutoDeviceGrantsPutRequest(
                    directoryRevision = pending.directoryRevision,
                    grants = grants
                ),
                identity
            )
            if (!response.isSuccessful) {
                response.errorBody()?.close()
                return 0
            }
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            // The server's saved count is returned, or 0 when the body is missing.
            return response.body()?.saved ?: 0
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // turned into 0.
            throw e
        } catch (e: Exception) {
            // Every other failure, network or crypto, is reported as 0 grants saved.
            return 0
        }
    }

}
