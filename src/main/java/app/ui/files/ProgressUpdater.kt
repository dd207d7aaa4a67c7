/*
 * Progress callback that forwards a transfer fraction to the foreground transfer lease, as a whole
 * percentage, while a lease is held.
 */
package app.ui.files

import android.content.Context
import app.clipboard2.ForegroundTransferLease
import app.clipboard2.LeaseHelper
import kotlin.jvm.internal.Ref

class ProgressUpdater(
    private val leaseRef: Ref.ObjectRef<ForegroundTransferLease?>,
    private val context: Context,
    private val viewModel: FilesViewModel,
    mode: Int,
) : (Float) -> Unit {
    // Both modes report progress the same way.
    override fun invoke(progress: Float) {
        // The lease is read from the shared Ref on every call, so a lease set or cleared later is
        // seen. When it is null, the update is skipped.
        val lease = leaseRef.element
        if (lease != null) {
            // The conversion truncates: 0.379 becomes 37.
            LeaseHelper.updateLease(context, viewModel.tokenStore, lease, (progress * 100).toInt())
        }
    }
}
