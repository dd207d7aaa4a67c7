package app.clipboard2

/**
 * Owner of a foreground transfer lease. A lease matches an owner only when all
 * four components are equal.
 */
internal data class ForegroundTransferOwner(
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
}
