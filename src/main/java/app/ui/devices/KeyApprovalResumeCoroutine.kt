/*
 * Resumes pending key work for DevicesViewModel. It runs the repository's key rewraps, then
 * flushes pending operations, keeping busy true throughout and resetting it in finally. A flush
 * failure is reported only if sessionState still equals the stamp taken at launch. Cancellation is
 * rethrown, so it is never reported.
 */
package app.ui.devices

import kotlin.coroutines.cancellation.CancellationException

internal class KeyApprovalResumeCoroutine(
    private val viewModel: DevicesViewModel,
    private val approvalStamp: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val repo = viewModel.deviceRepository
        val busy = viewModel.busy
        val errors = viewModel.errorMessage
        busy.value = true
        try {
            repo.runPendingKeyRewraps()
            try {
                repo.flushPendingOperations()
            } catch (e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                if (repo.sessionState.value == approvalStamp) {
                    errors.value =
                        "Key approval could not be resumed. The prepared keys were kept. Refresh Devices to retry."
                }
            }
        } finally {
            busy.value = false
        }
    }
}
