package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import app.clipboard3.ClipboardSessionIdentity
import session.ContactClipboardSession
import java.util.concurrent.CancellationException
import retrofit2.Response

object ClipboardPolicyFetcher {
    private const val POLICY_CACHE_TTL_MS = 15_000L
    private val UNSUPPORTED_STATUS_CODES = setOf(404, 405, 501)

    suspend fun fetchPolicy(
        identity: ClipboardSessionIdentity,
        session: ContactClipboardSession,
        nowMs: Long,
        stillBound: () -> Boolean,
        fetch: suspend () -> Response<ClipboardE2ePolicyResponse>
    ): ClipboardE2ePolicyResult {
        if (!stillBound()) return Held(
            ClipboardHoldReason.SessionUnavailable
        )

        val cached = session.policyCache
            ?.takeIf {
                // An entry is reused only for the same identity within 15 s. A clock that has
                // moved behind fetchedAtMs misses the cache.
                it.identity == identity && nowMs >= it.fetchedAtMs &&
                    nowMs - it.fetchedAtMs < POLICY_CACHE_TTL_MS
            }
            ?.policy
        if (cached != null) return ClipboardPolicyReady(cached)

        val response = try {
            fetch()
        } catch (error: Exception) {
            // Cancellation must propagate to the caller. Every other failure maps to
            // PolicyUnknown.
            if (error is CancellationException) throw error
            return Held(ClipboardHoldReason.PolicyUnknown)
        }
        // The session may have been unbound while fetch suspended. Returning here keeps the
        // response out of that session's cache.
        if (!stillBound()) return Held(
            ClipboardHoldReason.SessionUnavailable
        )
        if (!response.isSuccessful) {
            // 401 means the session is gone, while 404, 405 and 501 mean the relay has no policy
            // endpoint.
            val failure = when (response.code()) {
                401 -> ClipboardHoldReason.SessionUnavailable
                in UNSUPPORTED_STATUS_CODES -> ClipboardHoldReason.RelayDoesNotNegotiate
                else -> ClipboardHoldReason.PolicyUnknown
            }
            return Held(failure)
        }
        // A missing body is reported as unknown and never cached.
        val body = response.body()
            ?: return Held(ClipboardHoldReason.PolicyUnknown)
        session.policyCache = PolicyEntry(identity, body, nowMs)
        return ClipboardPolicyReady(body)
    }
}
