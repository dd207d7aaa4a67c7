/*
 * Runs the upload that the share-receiving activity starts for a chosen device, then closes that
 * activity with a result and a toast. invoke first checks that the caller's session identity
 * matches the snapshot's grant. With at most one item, a per-item import job counts successes and
 * failures. With more items, everything goes out as a single batch whose outcome counts for every
 * item. Both paths build a summary of the two counts, and finishWith turns that summary into the
 * activity result, the toast and the finish.
 */
package app.clipboard2

import android.app.Activity
import android.widget.Toast
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.ManualTransferBatchInput
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionMismatchException
import app.clipboard3.toGrant

class ShareUploadJob(
    private val device: CachedDevice,
    private val activity: ShareReceiverActivity,
    private val uploadState: ImportJob,
    private val pendingItems: List<SecureShareImportMetadata>,
    private val accountScope: AuthSessionSnapshot
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(owner: ClipboardSessionIdentity) {
        // A mismatch throws before any upload starts, so nothing is sent under another session.
        if (owner != accountScope.toGrant()) throw SessionMismatchException()
        // Zero items also take this path.
        if (pendingItems.size <= 1) {
            // Items are handled one by one and counted separately.
            val successCount = Ref.IntRef()
            val failureCount = Ref.IntRef()
            // The counters are handed to the job on the IO dispatcher and are read only after
            // withContext returns.
            withContext(
                Dispatchers.IO,
                { ShareImportJob(pendingItems, activity, device, accountScope, successCount, uploadState, failureCount).run() }
            )
            val summary = RepairSessionContinuation(successCount.element, failureCount.element)
            finishWith(summary, summary.describe(activity))
            return
        }
        val result = withContext(
            Dispatchers.IO,
            {
                // Items without a file name are sent as "shared_file". Each payload stream opens
                // only when the item's lambda is called, not while the list is built.
                activity.fileRepository.sendManualTransferBatch(
                    pendingItems.map { item -> ManualTransferBatchInput(item.fileName ?: "shared_file", null) { activity.secureShareImportStore.openPayloadStream(item) } },
                    device.deviceId, device.deviceName, accountScope.toGrant(),
                )
            }
        )
        // Imports are dispatched only when the whole batch succeeded.
        if (result.isSuccess) {
            withContext(
                Dispatchers.IO,
                { uploadState.dispatchImports(pendingItems) }
            )
        }
        // Counts are all or nothing: with 3 items, success gives 3 and 0, and failure gives 0 and
        // 3.
        val summary = RepairSessionContinuation(
            if (result.isSuccess) pendingItems.size else 0,
            if (result.isSuccess) 0 else pendingItems.size
        )
        // A batch error yields the reporter's message, with share_outcome_failed_one as the
        // fallback. Without an error, the summary describes itself.
        val failureMessage = result.exceptionOrNull()?.let { ErrorReporter.errorMessageWithFallback(activity, it, "share_upload", R.string.share_outcome_failed_one) }
            ?: summary.describe(activity)
        finishWith(summary, failureMessage)
    }

    private fun finishWith(
        summary: RepairSessionContinuation,
        message: String
    ) {
        // The result code must be set before finish for the caller to receive it. Only a summary
        // whose isAllSuccess is true reports RESULT_OK.
        activity.setResult(if (summary.isAllSuccess) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        // Failure messages stay on screen longer through LENGTH_LONG.
        Toast.makeText(
            activity,
            message,
            if (summary.isAllSuccess) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
        ).show()
        activity.finish()
    }
}
