/*
 * Bridges an authentication callback to a suspended continuation. Success resumes it with true and
 * an error with false, each only while it is still active.
 */
package app.clipboard3

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CancellableContinuation

class BiometricAuthCallback(
    val continuation: CancellableContinuation<Boolean>,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(
        result: BiometricPrompt.AuthenticationResult,
    ) {
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        if (continuation.isActive) continuation.resumeWith(Result.success(false))
    }
}
