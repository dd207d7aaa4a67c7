/*
 * Holds at most one foreground transfer lease, and every method locks the holder so a check and
 * its action or release happen together. runIfMatches acts only when both operation id and owner
 * match.
 */
package app.clipboard2

class ForegroundTransferHolder {
    var lease: ForegroundTransferLease? = null

    @Synchronized
    fun runIfMatches(
        operationId: String,
        owner: ForegroundTransferOwner?,
        action: (ForegroundTransferLease) -> Unit,
    ): Boolean {
        val current = lease ?: return false
        if (current.operationId != operationId || current.owner != owner) return false
        action(current)
        return true
    }

    @Synchronized
    fun releaseByOperationId(operationId: String): Boolean {
        if (lease?.operationId != operationId) return false
        lease = null
        return true
    }

    @Synchronized
    fun releaseByOwner(owner: ForegroundTransferOwner) {
        if (lease?.owner == owner) lease = null
    }
}
