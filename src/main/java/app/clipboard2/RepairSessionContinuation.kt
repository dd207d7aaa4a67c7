package app.clipboard2

import android.content.Context
import com.foldpair.app.R

/** The outcome of one share: how many items were sent and how many failed. */
class RepairSessionContinuation(val successCount: Int, val failureCount: Int) {
    val isAllSuccess: Boolean get() = failureCount == 0

    fun describe(context: Context): String = when {
        failureCount == 0 -> if (successCount == 1) "Sent to your device" else "Sent $successCount items to your device"
        successCount == 0 && failureCount == 1 -> context.getString(R.string.share_outcome_failed_one)
        else -> "Sent $successCount of ${successCount + failureCount} items"
    }
}
