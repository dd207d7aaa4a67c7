/*
 * Runs one sync step for a session and throws SessionMismatchException unless the session equals
 * the expected one. Variant 0 syncs contact offers stamped with the current time, and other
 * variants ask for the next poll delay.
 */
package app.clipboard2

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException

class DeviceScanLambda(
    private val variant: Int,
    private val expected: ClipboardSessionIdentity,
    private val host: ClipboardSyncer,
) {
    suspend operator fun invoke(session: ClipboardSessionIdentity): Any? {
        if (session != this.expected) {
            throw SessionMismatchException()
        }
        return when (this.variant) {
            0 -> this.host.syncContactOffers(System.currentTimeMillis(), session)
            else -> this.host.nextPollDelayNow(session)
        }
    }
}
