/*
 * Imports each shared item from the secure share store and sends it to one target device, tallying
 * outcomes in counters the caller supplies. run walks the metadata list in order, and importItem
 * picks a path by kind. Text and images go through the encrypted clipboard repository, while files
 * stream through the file repository under a transfer lease. Only items that succeed are passed on
 * to dispatchImports.
 */
package app.clipboard2

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.toGrant
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * The two IntRef counters are shared with the caller, so the totals stay readable after run
 * returns or is cancelled midway.
 */
class ShareImportJob(
    private val metadataList: List<com.pritabex.app.data.repository.SecureShareImportMetadata>,
    private val activity: com.pritabex.app.service.ShareReceiverActivity,
    private val device: com.pritabex.app.data.db.CachedDevice,
    private val session: AuthSessionSnapshot,
    private val successCount: Ref.IntRef,
    private val imports: ImportJob,
    private val failureCount: Ref.IntRef,
) {
    /**
     * Items are imported one at a time; a failed item is counted and the loop moves on to the next
     * one.
     */
    suspend fun run() {
        for (item in metadataList) {
            try {
                val ok = importItem(item)
                if (ok) {
                    successCount.element++
                    imports.dispatchImports(listOf(item))
                } else failureCount.element++
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than counted, so stopping the coroutine ends the
                // loop instead of marking each remaining item as failed.
                throw e
            } catch (_: Exception) {
                failureCount.element++
            }
        }
    }

    /**
     * Returns true only when the publish call gives a non-null result or the file send reports
     * success; thrown errors reach the catch in run.
     */
    private suspend fun importItem(metadata: com.pritabex.app.data.repository.SecureShareImportMetadata): Boolean =
        when (metadata.kind) {
            com.pritabex.app.data.repository.SecureShareImportKind.Text -> {
                // Decoding and then re-encoding as UTF-8 means malformed byte sequences reach the
                // clipboard as replacement characters.
                val text = activity.secureShareImportStore.openPayloadStream(metadata).use { it.readBytes() }.toString(Charsets.UTF_8)
                activity.clipboardRepository.publishEncrypted(
                    session.toGrant(),
                    "text/plain",
                    text.toByteArray(Charsets.UTF_8),
                    listOf(device.deviceId),
                    null,
                    null,
                ) != null
            }
            com.pritabex.app.data.repository.SecureShareImportKind.Image -> {
                val bytes = activity.secureShareImportStore.openPayloadStream(metadata).use { it.readBytes() }
                activity.clipboardRepository.publishEncrypted(session.toGrant(), "image/png", bytes, listOf(device.deviceId), null, null) != null
            }
            com.pritabex.app.data.repository.SecureShareImportKind.File -> {
                val fileName = metadata.fileName ?: "shared_file"
                // A null lease does not stop the transfer; the lease update and release calls are
                // then skipped.
                val lease = LeaseHelper.acquireLease(activity, activity.tokenStore, session, fileName)
                try {
                    val handle = activity.secureShareImportStore.openPayloadStream(metadata)
                    handle.use {
                        activity.fileRepository.sendFile(
                            it,
                            fileName,
                            device.deviceId,
                            deviceName = device.deviceName,
                            isOffline = !device.isOnline,
                            onTransferStarted = { lease?.let { LeaseHelper.updateLease(activity, activity.tokenStore, it, 0) } },
                        ).isSuccess
                    }
                } finally {
                    // The lease is released even when the transfer fails.
                    lease?.let { LeaseHelper.stopTransfer(activity, it) }
                }
            }
        }
}
