package app.clipboard2

import app.clipboard.CryptoHelpers
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity

/**
 * Owner of a foreground transfer lease. A lease matches an owner only when all
 * four components are equal.
 */
data class ForegroundTransferOwner(
    val epoch: Long,
    val relayUrl: String,
    val accountId: String,
    val deviceId: String,
) {
    /**
     * Hashes the same four fields equals compares, so owners that are equal hash alike.
     */
    override fun hashCode(): Int {
        var result = relayUrl.hashCode()
        result = result * 31 + accountId.hashCode()
        result = result * 31 + deviceId.hashCode()
        return result * 31 + epoch.hashCode()
    }

    override fun toString(): String =
        "ForegroundTransferOwner(relayUrl=$relayUrl, accountId=$accountId, deviceId=$deviceId, epoch=$epoch)"

    companion object {
        /** The owner of transfers started under this identity. */
        @JvmStatic
        fun of(identity: ClipboardSessionIdentity?): ForegroundTransferOwner? =
            identity?.let { ForegroundTransferOwner(it.epoch, it.relayUrl, it.accountId, it.deviceId) }

        /**
         * The same owner as [of] gives for the session's identity: the snapshot holds relay,
         * account and device first and the session epoch last. Null unless account and device are
         * non-blank and the relay is a canonical origin.
         */
        @JvmStatic
        fun of(session: AuthSessionSnapshot?): ForegroundTransferOwner? {
            if (session == null) return null
            val account = session.accessToken?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val device = session.sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val relay = session.serverUrl?.let { runCatching { CryptoHelpers.normalizeOrigin(it) }.getOrNull() } ?: return null
            return ForegroundTransferOwner(session.createdAt, relay, account, device)
        }
    }
}
