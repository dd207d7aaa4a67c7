package com.pritabex.app.data.repository

import android.os.SystemClock
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.MeQuotaResponse
import java.util.concurrent.CancellationException
import app.clipboard3.SessionStore

/**
 * Keeps the stored account email in sync with the verified email reported by the backend.
 * Registers the TBE lineage capability (at most every 10 minutes per account) and uses the
 * quota response as the verification source of truth.
 */
class AccountEmailVerifier(
    val api: PritaBexApi,
    val tokenStore: SessionStore,
) {

    /** Returns true if the stored email was replaced and marked verified. */
    suspend fun syncEmailVerification(): Boolean {
        val identity = tokenStore.getIdentity() ?: return false
        val now = SystemClock.elapsedRealtime()
        val cachedPair = ApiResponseHelpers.cachedPair
        // A timestamp cached for a different account counts as no sync.
        val lastSync = cachedPair?.takeIf { it.first == identity.accountId }?.second as Long?
        // Also registers when now < lastSync, since elapsedRealtime restarts from zero after a
        // reboot. 600_000 ms is 10 minutes.
        val shouldRegister = lastSync == null || now < lastSync || now - lastSync >= LINEAGE_SYNC_INTERVAL_MS
        if (shouldRegister) {
            try {
                api.putTbeLineageCapability()
                // The timestamp is stored only on success, so a failed registration is retried on
                // the next call.
                ApiResponseHelpers.cachedPair = identity.accountId to now
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine is not silently kept running by the
                // generic catch.
                throw e
            } catch (_: Exception) {
                // A failed lineage registration does not block the quota check.
            }
        }

        val quotaResponse = try {
            api.getMeQuota(identity)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return false
        }
        if (!quotaResponse.isSuccessful) return false
        // The network call suspends, so the session may have switched identity meanwhile; the
        // result must not be written into another session.
        if (!tokenStore.isCurrentIdentity(identity)) return false
        val quotaEmail = verifiedQuotaEmail(identity.accountId, quotaResponse.body())
            ?: return false

        val currentEmail = tokenStore.getEmail()
        val alreadyVerifiedForEmail = tokenStore.getPrefs().getBoolean(KEY_EMAIL_VERIFIED, false) &&
            currentEmail?.trim() == quotaEmail.email
        // Returning false here means nothing changed.
        if (alreadyVerifiedForEmail) return false

        tokenStore.getPrefs().edit().putString(KEY_EMAIL, quotaEmail.email).apply()
        tokenStore.getPrefs().edit().putBoolean(KEY_EMAIL_VERIFIED, true).apply()
        return true
    }

    /**
     * Returns the quota's account email when the quota carries the identity of
     * [sessionAccountId] and the email contains an '@'.
     */
    private fun verifiedQuotaEmail(sessionAccountId: String, quota: MeQuotaResponse?): LinkedEmail? {
        if (quota == null || !quota.accountIdentityIncluded) return null
        val userId = quota.userId?.trim().orEmpty()
        if (userId.isEmpty() || userId != sessionAccountId.trim()) return null
        val email = quota.accountEmail?.trim().orEmpty()
        if (email.isEmpty() || !email.contains('@')) return null
        return LinkedEmail(email)
    }

    private companion object {
        const val LINEAGE_SYNC_INTERVAL_MS = 600_000L
        const val KEY_EMAIL = "email"
        const val KEY_EMAIL_VERIFIED = "email_verified"
    }
}
