package app.clipboard2

import android.os.CancellationSignal
import com.pritabex.app.data.repository.ReceiverDispatchFunction
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.tape.EventTape
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * The handle's type depends on the method: CancellationSignal for cancel, File for openOrCreate,
 * ReceiverDispatchFunction for dispatchImports.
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

    @Throws(IOException::class)
    fun openOrCreate(): EventTape {
        val f = handle as File
        // The header goes into a .tmp file first, so f appears only after it is written.
        if (!f.exists()) {
            val tmp = File(f.path + ".tmp")
            RandomAccessFile(tmp, "rwd").use { raf ->
                raf.setLength(4096L)
                raf.seek(0)
                // The cancelled flag picks the header layout: one int, or an int and a long.
                if (cancelled) { raf.writeInt(4096) } else { raf.writeInt(-2147483647); raf.writeLong(4096L) }
            }
            if (!tmp.renameTo(f)) { throw IOException("Rename failed!") }
        }
        val raf = RandomAccessFile(f, "rwd")
        // The file is closed if the tape cannot be built.
        try { return EventTape(f, raf, cancelled) } catch (e: Throwable) { raf.close(); throw e }
    }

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
