/*
 * Fetches the folder key for a folder, preferring a 32-byte copy cached in session preferences
 * under the same folder id. Otherwise it polls the server for a key envelope, unwraps it with the
 * folder id, the session id and the second element of the device key pair, then acknowledges the
 * envelope. While the server answers 204, the first pass also publishes the device's E2E public
 * key and a lineage capability, and each later try waits 2.5 s. failure() reports a message and
 * status to Sentry and returns them as a RefusedOutcome.
 */
package com.pritabex.app.data.repository

import com.google.firebase.messaging.g_2
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AckFolderKeyEnvelopeRequest
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import io.sentry.Sentry
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.delay
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore
import app.transfer.TransferUtils

class FolderKeyRepository(
    internal val api: PritaBexApi,
    internal val tokenStore: SessionStore,
    private val deviceKeyStore: DeviceKeyStore
) {
    suspend fun fetchFolderKey(
        folderId: String,
        authSession: AuthSessionSnapshot,
    ): ByteArray? {
        // The cache counts only when folder_id matches; a missing or blank entry, or one for
        // another folder, goes straight to the server.
        tokenStore.prefs
            .takeIf { it.getString("folder_id", null) == folderId }
            ?.getString("folder_key_b64", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { encoded ->
                try {
                    val cached = Base64.getDecoder().decode(encoded)
                    // A decoded length other than 32, or a decode error, falls through to the
                    // fetch.
                    if (cached.size == 32) {
                        return cached
                    }
                } catch (e: Throwable) {
                    // Ignore malformed cache and fetch a fresh envelope below.
                }
            }
        // This is always 12 tries, with at most 11 waits of 2.5 s between them, about 27.5 s in
        // all.
        val waitMaxAttempts = max(1, 12)
        var waitAttempt = 0
        // Keep polling while the server answers 204.
        while (waitAttempt < waitMaxAttempts) {
            val response = try {
                api.getFolderKeyEnvelope(folderId, 1, authSession)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // A network error ends the whole call with null; only a 204 leads to another try.
                return null
            }
            if (response.isSuccessful && response.code() != 204) {
                val payload = response.body() ?: return null
                val folderKey = try {
                    TransferUtils.unwrapFolderKey(
                        payload.ephemeralPublicKey,
                        payload.ciphertext,
                        payload.nonce,
                        payload.keyVersion,
                        deviceKeyStore.getOrCreateDeviceKeyPair().second,
                        folderId,
                        authSession.sessionId.orEmpty(),
                    )
                } catch (e: Exception) {
                    // Cancellation is rethrown so it is not reported as an unwrap failure.
                    if (e is CancellationException) throw e
                    try {
                        Sentry.withScope(g_2(3, "folder_key_unwrap_failed", null))
                    } catch (reportError: Exception) {
                    }
                    return null
                }
                // A blank fingerprint is treated as absent, and then no acknowledgement is sent.
                val fingerprint = payload.envelopeFingerprint
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                if (fingerprint != null) {
                    try {
                        api.ackFolderKeyEnvelope(
                            AckFolderKeyEnvelopeRequest(
                                folderId = folderId,
                                keyVersion = payload.keyVersion,
                                envelopeFingerprint = fingerprint,
                            ),
                            authSession,
                        )
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        // Acknowledging the envelope is best-effort; the key is returned either way.
                    }
                }
                return folderKey
            }
            // The error body is closed so the connection is released; any status other than 204
            // then gives null.
            response.errorBody()?.close()
            if (response.code() != 204) {
                return null
            }
            // Only the first 204 publishes the key and the capability, and each is best-effort.
            if (waitAttempt == 0) {
                try {
                    val publicKey = deviceKeyStore.getDevicePublicKey()
                    if (publicKey.isNotBlank()) {
                        api.publishDeviceE2eKey(
                            DeviceE2eKeyRequest(
                                e2ePublicKey = publicKey,
                            )
                        )
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Publishing the device key is best-effort; keep polling.
                }
                try {
                    api.putTbeLineageCapability()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
            // There is no wait after the last try.
            if (waitAttempt + 1 < waitMaxAttempts) {
                delay(2_500)
            }
            waitAttempt += 1
        }
        return null
    }

    fun failure(
        kind: FolderFailureReason,
        status: Int?,
        message: String,
    ): RefusedOutcome {
        // Reporting errors are swallowed, so the outcome is returned anyway.
        try {
            Sentry.withScope(g_2(3, message, status))
        } catch (e: Exception) {
        }
        return RefusedOutcome(kind, status)
    }
}
