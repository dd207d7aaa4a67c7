/*
 * Bridges an authentication callback to a suspended continuation. D resumes it with true and C
 * with false, each only while it is still active.
 */
package app.clipboard3

import app.transfer.a_2
import q.q_2
import kotlinx.coroutines.CancellableContinuation

class BiometricAuthCallback(
    val continuation: CancellableContinuation<Boolean>,
) : a_2() {
    override fun D(
        result: q_2,
    ) {
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }

    override fun C(errString: CharSequence) {
        if (continuation.isActive) continuation.resumeWith(Result.success(false))
    }
}
