package app.clipboard3

import android.content.SharedPreferences
import java.util.Base64

enum class DiscardResult { NotRevoked, Discarded, DiscardFailed }

/**
 * Remembers the (relay, account, device) scopes whose device keys were revoked at sign-out, so key
 * sets stored under such a scope are discarded before they are read again.
 */
class RevokedKeyScopes(private val prefs: Lazy<SharedPreferences>) {
    private fun scopeOf(relay: String, accountId: String, deviceId: String): String =
        "${Base64.getEncoder().encodeToString(relay.toByteArray(Charsets.UTF_8))}|$accountId|$deviceId"

    fun loadScopes(): Set<String> = prefs.value.getStringSet("scopes_v1", null)?.toSet() ?: emptySet()

    fun saveScopes(scopes: Set<String>): Boolean =
        prefs.value.edit().putStringSet("scopes_v1", scopes.toSet()).commit()

    /** Records a revoked scope; false when it is incomplete or could not be written. */
    fun record(relay: String, accountId: String, deviceId: String): Boolean = synchronized(this) {
        if (relay.isBlank() || accountId.isBlank() || deviceId.isBlank()) return@synchronized false
        saveScopes(loadScopes() + scopeOf(relay, accountId, deviceId))
    }

    /** Runs [discard] when (relayDomain, accountId, deviceId) was revoked. */
    fun discardRevokedDeviceKeys(
        relayDomain: String,
        accountId: String,
        deviceId: String,
        participantId: String,
        discard: () -> Boolean,
    ): DiscardResult = synchronized(this) {
        if (scopeOf(relayDomain, accountId, deviceId) !in loadScopes()) return@synchronized DiscardResult.NotRevoked
        if (participantId.isBlank() || !discard()) DiscardResult.DiscardFailed else DiscardResult.Discarded
    }
}
