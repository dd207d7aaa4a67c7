/*
 * Releases a blocked delivery owner once the server's sent manual transfers can be fetched. It
 * needs a valid local session and a blocked owner, and checks that the given identity is still
 * current after each network or IO step. It returns false if anything is missing or fails, and
 * otherwise returns the result of recovery.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity

class ManualTransferSyncLambda(
    val repository: ManualTransferRepository,
) : suspend (ClipboardSessionIdentity) -> Boolean {

    override suspend fun invoke(snapshot: ClipboardSessionIdentity): Boolean {
        val deliveryQueue = repository.localStore
        val session = repository.sessionStore
        val authSnapshot = session.validSessionOrNull() ?: return false
        session.ensureCurrent(snapshot)
        val blockedOwner = deliveryQueue.findBlockedOwner(authSnapshot) ?: return false
        val transfers = repository.api.getSentManualTransfers()
        // The error body is parsed before the status is checked, and use closes it; a
        // "device_session_mismatch" reason is acted on only when the call failed or returned no
        // body.
        val error = transfers.errorBody()?.use { ApiErrorParser.parseRelayError(transfers.code(), it.string()) }
        session.ensureCurrent(snapshot)
        if (!transfers.isSuccessful || transfers.body() == null) {
            // A device session mismatch reported by the server also drops the local session.
            if (error?.reasonCode == "device_session_mismatch") {
                session.expireIdentityIf(snapshot)
            }
            return false
        }
        // The release runs on the IO dispatcher, and recovery is attempted only if it reports
        // success.
        if (!withContext(Dispatchers.IO) { deliveryQueue.releaseBlockedOwner(authSnapshot, blockedOwner) }) return false
        session.ensureCurrent(snapshot)
        return repository.localStore.recoverAfterAccountChange()
    }
}
