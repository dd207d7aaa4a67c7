/*
 * Approves another device's pending join request by giving it this account's contact encryption
 * keys, all while holding the repository's operation mutex. First it handles any earlier grant
 * recovered from storage: it finishes that grant if it matches this request, and otherwise
 * discards it or stops. When nothing was recovered, it reloads the join requests and requires
 * exactly one that still matches the request id, device id and public key. The custody state then
 * decides the result: it returns false, reports a revoke and throws, or builds and finishes a new
 * grant.
 */
package com.pritabex.app.data.repository

import app.clipboard.CustodyState
import app.clipboard.ManualTransferCrypto
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.PairingFingerprint
import com.pritabex.app.contactkeys.publicKeySetOf
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.grants.ApprovedDeviceGrantBuilder
import com.pritabex.app.tasks.DeleteStaleJoinRequest
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.sync.withLock

/**
 * fingerprint is the code the caller expects the joining public key to produce. Both custody
 * branches that go on to report or grant check the request against it first.
 */
private class JoinRequestApprovalTask(
    private val repository: ContactDeviceGrantRepository,
    private val source: ClipboardSessionIdentity,
    private val joinRequest: PendingJoinRequest,
    private val fingerprint: String,
) {
    /**
     * Returns true only when a recovered grant is applied or a new grant is finished. It returns
     * false when custody has no grant, or when reporting the revoke returns false.
     */
    suspend fun run(): Boolean {
        return repository.operationMutex.withLock {
            val scope = repository.prepareApproval(source)
            repository.verifyPendingSecret(scope)
            // The stored id and each refreshed id both pass through normalizeUuid, so the
            // comparison below uses the same form on both sides.
            val requestId =
                normalizeUuid(joinRequest.joinRequestId)
            // This first request list is what discardStaleJoin checks a mismatched recovered grant
            // against.
            val requests =
                repository.executeAndCheck(
                    scope,
                    PendingJoinRequestsLoader(
                        scope,
                    ),
                ).requests
            // This is a var because a recovered grant that belongs to a different request is reset
            // to null further down.
            var recovered: PreparedContactDeviceGrant? = repository.commitThen(scope, RecoverRequestedJoinGrant)
            if (recovered != null && !recovered.matchesRequest(
                    joinId = requestId,
                    deviceId = joinRequest.joiningDeviceId,
                    publicKey = joinRequest.joiningE2ePublicKey,
                )
            ) {
                // If the earlier grant cannot be discarded, approval stops here rather than
                // replace a grant that is still pending.
                if (!discardStaleJoin(
                        recovered,
                        requests,
                        DeleteStaleJoinRequest(scope, repository),
                        ReportStaleJoinCancellation(repository, scope, recovered),
                    )
                ) {
                    throw RepositoryStateException(
                        "Finish the earlier key approval in Devices before allowing another device.",
                    )
                }
                // Clearing it sends control through the refreshed-request path below.
                recovered = null
            }
            // Only an unambiguous match on the refreshed request list is approved.
            val (custody, latestRequest) =
                repository.fetchKeySetState(scope) to
                    if (recovered != null) {
                        // A recovered grant already matches this request, so the requests are not
                        // reloaded.
                        null
                    } else {
                        // singleOrNull yields null both when nothing matches and when two or more
                        // entries match. Either case ends in the "request changed" error below.
                        repository.executeAndCheck(
                            scope,
                            RefreshedJoinRequestsLoader(
                                scope,
                            ),
                        ).requests.singleOrNull { request ->
                            normalizeUuid(request.joinRequestId) == requestId &&
                                request.joiningDeviceId == joinRequest.joiningDeviceId &&
                                request.joiningE2ePublicKey == joinRequest.joiningE2ePublicKey
                        }
                    }

            // A recovered grant completes only if custody is still a directory, and
            // applyDeviceGrant must return true.
            if (recovered != null) {
                val current =
                    (
                        custody as? DirectoryState ?: throw RepositoryStateException(
                            "Your contact encryption keys changed. Finish recovery in Files before completing the earlier approval.",
                        )
                        ).directory
                check(repository.applyDeviceGrant(scope, recovered, current))
                return true
            }
            val matchingJoin =
                latestRequest ?: throw RepositoryStateException(
                    "This device request changed. Refresh Devices and compare its code again.",
                )
            when (custody) {
                GrantNotFoundState -> {
                    return false
                }

                GrantRecoveryState -> {
                    val fingerprint =
                        checkNotNull(
                            PairingFingerprint.fingerprintOrNull(matchingJoin.joiningE2ePublicKey),
                        )
                    // A fingerprint mismatch throws IllegalStateException before any revoke is
                    // reported.
                    check(this.fingerprint == fingerprint)
                    try {
                        if (
                            repository.reportDeviceRevoke(scope, matchingJoin)
                        ) {
                            throw RepositoryStateException(
                                "Your contact encryption keys need recovery before this device can send them. Open Files to restore contact keys, or approve on a device that holds them.",
                            )
                        }
                    } catch (e: RepositoryStateException) {
                        // The error is reported and then rethrown, so the caller still sees it.
                        repository.reportErrorOnce("not_completed")
                        throw e
                    }
                    return false
                }

                is DirectoryState -> {
                    val current =
                        custody.directory
                    val fingerprint =
                        checkNotNull(
                            PairingFingerprint.fingerprintOrNull(matchingJoin.joiningE2ePublicKey),
                        )
                    check(this.fingerprint == fingerprint)
                    val deviceKey =
                        checkNotNull(repository.devicesProvider.get().loadVerifiedDeviceKeyPair())
                    // These decoded bytes are zeroed in the finally block on every exit path.
                    val deviceKeyData = Base64.getDecoder().decode(deviceKey.second)
                    var existingKeys: ContactClipboardLocalKeySet? = null
                    val grant =
                        try {
                            val existing =
                                repository.custodyProvider.get().recoverKeySet(scope.accountId, current.participantId)
                            existingKeys =
                                existing.keySet
                            // A grant is built only when the verified key belongs to this device,
                            // custody is Ready, and the local public key set hashes the same as
                            // the current directory's set.
                            if (deviceKey.first == scope.deviceId && existing.status == CustodyState.Ready && existingKeys != null &&
                                MessageDigest.isEqual(existingKeys.publicKeySet.hash(), publicKeySetOf(current).hash())
                            ) {
                                // The pending secret is verified a second time, immediately before
                                // the grant is committed.
                                repository.verifyPendingSecret(scope)
                                repository.commitThen(
                                    scope,
                                    ApprovedDeviceGrantBuilder(
                                        scope,
                                        current,
                                        existingKeys,
                                        requestId,
                                        deviceKeyData,
                                        joinRequest,
                                    ),
                                )
                            } else {
                                if (
                                    repository.reportDeviceRevoke(scope, matchingJoin)
                                ) {
                                    throw RepositoryStateException(
                                        "This phone does not hold your contact encryption keys yet. Approve on a device that holds them, or set up contact files here first.",
                                    )
                                }
                                // The finally block still runs after this early return, so the key
                                // material is cleared here too.
                                return false
                            }
                        } finally {
                            // Clear the decoded device key and the local private keys whatever the outcome.
                            deviceKeyData.fill(0)
                            existingKeys?.let { keys ->
                                keys.receivePrivatePkcs8.fill(0)
                                keys.signingPrivatePkcs8.fill(0)
                            }
                        }
                    // The grant was built while the lock is held. This step needs a non-null
                    // contact key set.
                    val response = checkNotNull(repository.loadContactKeySet(scope))
                    repository.finishDeviceGrant(scope, grant, response)
                    return true
                }
            }
        }
    }
}
