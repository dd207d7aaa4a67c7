package app.clipboard2

import androidx.lifecycle.k0_2
import app.clipboard.DefaultValueSupplier
import app.clipboard.TaskDispatcher
import app.startup.MainActivityCallback
import app.ui.files.ContactOfferHelpers

class SyncLambda(
    private val variant: Int,
    private val host: ClipboardSyncer,
    private val scanner: MainActivityCallback,
) {
    suspend operator fun invoke() {
        // Variant 0 polls through ContactOfferHelpers with its own dispatcher and suppliers; every
        // other variant hands the loop to ClipboardSyncer.
        when (variant) {
            0 -> {
                val task = TaskDispatcher(this.host, 19)
                val lifecycle = k0_2(this.host, null, 4)
                val suppliers = arrayOf(
                    DefaultValueSupplier(20),
                    DefaultValueSupplier(21),
                )

                ContactOfferHelpers.pollWithBackoff(
                    this.scanner,
                    task,
                    lifecycle,
                    suppliers[0],
                    suppliers[1],
                    8000L,
                    500L,
                    2000L,
                )
            }
            else -> {
                // Any non-zero variant lands here, not only 1.
                this.host.runPollLoop { this.scanner() as Boolean }
            }
        }
    }
}
