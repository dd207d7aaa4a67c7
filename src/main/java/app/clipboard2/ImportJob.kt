package app.clipboard2

import android.os.CancellationSignal
import com.pritabex.app.data.repository.ReceiverDispatchFunction
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity

/**
 * The handle's type depends on the method: CancellationSignal for cancel, ReceiverDispatchFunction
 * for dispatchImports.
 */
class ImportJob {
    @JvmField var cancelled = false
    @JvmField var handle: Any? = null

    // The signal is cancelled outside the lock; waiters are woken afterwards either way.
    fun cancel() {
        val h = synchronized(this) {
            // A repeat call returns here without notifying again.
            if (cancelled) return
            cancelled = true
            handle as CancellationSignal?
        }
        if (h != null) {
            try { h.cancel() } finally { synchronized(this) { (this as java.lang.Object).notifyAll() } }
        } else {
            synchronized(this) { (this as java.lang.Object).notifyAll() }
        }
    }

    // The tape-file opener (cancelled/handle as a File) stands in serializers/SerializerUtilsKt.kt as a library copy.

    fun dispatchImports(imports: Iterable<SecureShareImportMetadata>) {
        for (metadata in imports) {
            try { (handle as ReceiverDispatchFunction).invoke(metadata) } catch (e: Exception) {
                // A failure doesn't stop the loop. Only the first one is reported, and only if not
                // already cancelled.
                if (!cancelled) { cancelled = true; runCatching { ShareReceiverActivity.onImportFailed() } }
            }
        }
    }
}
