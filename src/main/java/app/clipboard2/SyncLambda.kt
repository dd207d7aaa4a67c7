/*
 * Starts clipboard sync polling. Variant 0 hands pollWithBackoff a scanner check, a session
 * source, a per-session scan step, two supplied settings and three fixed numbers. Other variants
 * pass only the scanner check to the host's runPollLoop.
 */
package app.clipboard2

import app.clipboard.DefaultValueSupplier
import app.clipboard.TaskDispatcher
import app.clipboard3.ClipboardSessionIdentity
import app.startup.MainActivityCallback
import app.ui.files.ContactOfferHelpers

class SyncLambda(
    private val variant: Int,
    private val host: ClipboardSyncer,
    private val scanner: MainActivityCallback,
) {
    suspend operator fun invoke() {
        when (variant) {
            0 -> {
                val task = TaskDispatcher(this.host, 19)
                // Each session the poller hands over is used as both the expected and the checked
                // identity, so the check in DeviceScanLambda compares the session with itself.
                val lifecycle: suspend (ClipboardSessionIdentity) -> Unit = { session -> DeviceScanLambda(0, session, this.host).invoke(session) }
                // suppliers[0] is read as a Boolean and suppliers[1] as a Long; a value of another
                // type fails with ClassCastException when the poller calls it.
                val suppliers = arrayOf(
                    DefaultValueSupplier(20),
                    DefaultValueSupplier(21),
                )

                ContactOfferHelpers.pollWithBackoff(
                    { this.scanner() as Boolean },
                    { task() as ClipboardSessionIdentity? },
                    lifecycle,
                    { suppliers[0]() as Boolean },
                    { suppliers[1]() as Long },
                    8000L,
                    500L,
                    2000L,
                )
            }
            else -> {
                this.host.runPollLoop { this.scanner() as Boolean }
            }
        }
    }
}
