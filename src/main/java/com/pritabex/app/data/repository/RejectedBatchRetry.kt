/*
 * Restarts a finished batch whose rows were all definitively rejected. It copies each retained
 * outbox file to a new name under the pending batch's client batch id, then asks the DAO to
 * replace the old rows with queued ones. execute first validates the batch through
 * buildReplacements. It then copies every file through a ".partial" sibling, checking size and
 * digest, and renames each copy into place. If the database restart fails, the new copies are
 * deleted. If it succeeds, the old files are deleted, and cleanup failures are only reported.
 * Ownership checks through TransferActionInvoker run before every file and database step.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.Arrays
import kotlin.jvm.internal.Ref

/**
 * Restarts a definitively rejected batch and copies all bytes before starting a fresh retained-
 * upload admission.
 */
internal class RejectedBatchRetry(
    private val terminalRef: Ref.ObjectRef<ManualTransferBatchMarker>,
    private val pendingBatch: ManualTransferBatchMarker,
    private val rows: List<OutboxItem>,
    private val outboxStore: BatchRepository,
    private val scope: CoroutineScope,
    private val ownerToken: ManualTransferSession,
) : suspend () -> Boolean {
    /**
     * Delegating to execute lets an instance be passed wherever a suspend () -> Boolean is
     * expected.
     */
    override suspend fun invoke(): Boolean = execute()

    suspend fun execute(): Boolean {
        // The terminal marker is read once here for validation, while the bundle id passed to the
        // DAO below is read from terminalRef again.
        val currentTerminal = terminalRef.element
        val pendingMarker = pendingBatch
        val replacements = buildReplacements(currentTerminal, pendingMarker)
            ?: throw RepositoryException("batch_retry_requires_review", false, "This retained batch cannot be restarted safely. Check the recipient and transfer history before starting a new send.", null)

        val filesDir = outboxStore.context.filesDir
        val directoryStillMine = TransferActionInvoker(outboxStore, ownerToken, 2)
        val outboxDir = File(filesDir, "manual-outbox")
        // The canonical directory is rebuilt from the canonical parent plus the literal name. It
        // must equal its own canonical form and not be a symbolic link, so a linked
        // "manual-outbox" pointing elsewhere fails the check.
        check(outboxDir.name == "manual-outbox")
        val filesCanonical = checkNotNull(outboxDir.absoluteFile.parentFile).canonicalFile
        val outboxCanonical = File(filesCanonical, "manual-outbox")
        check(
            outboxCanonical.isDirectory &&
                outboxCanonical.canonicalFile == outboxCanonical &&
                !Files.isSymbolicLink(outboxCanonical.toPath())
        )
        // zip silently truncates to the shorter list, so equal lengths are required before pairing
        // rows with replacements.
        check(rows.size == replacements.size)
        val files = ArrayList<File>()
        val replacementRows = ArrayList<OutboxItem>()
        try {
            for ((row, replacement) in rows.zip(replacements)) {
                // Ownership is rechecked before each row, so losing it mid-batch aborts and
                // triggers the cleanup below.
                check(directoryStillMine())
                val source = File(checkNotNull(row.localPath)).absoluteFile
                val sourceParent = source.parentFile?.canonicalFile
                check(
                    sourceParent == outboxCanonical &&
                        !Files.isSymbolicLink(source.toPath())
                )
                val sourceCanonical = source.canonicalFile
                // The source must be a regular file directly inside the outbox, named exactly by
                // its fileRecordId, with the size the row records.
                check(
                    sourceCanonical == File(outboxCanonical, row.fileRecordId) &&
                        source.name == row.fileRecordId &&
                        source.isFile &&
                        source.length() == row.sizeBytes
                )
                // The modification time and digest are captured before copying, so a source that
                // changes during the copy is caught by the post-copy check.
                val sourceModified = source.lastModified()
                val sourceDigest = QueueReconciler.sha256Of(source)
                val target = File(outboxCanonical, replacement.fileRecordId)
                val partial = File(outboxCanonical, "${replacement.fileRecordId}.partial")
                // Neither the target nor the partial file may already exist, so a retry never
                // overwrites another row's file.
                check(
                    target.parentFile == outboxCanonical &&
                        target.canonicalFile == target &&
                        partial.parentFile == outboxCanonical &&
                        partial.canonicalFile == partial &&
                        !target.exists() &&
                        !partial.exists()
                )
                // Both paths are registered before the partial file is created, so the catch block
                // removes whatever exists if any later step throws.
                files += partial
                files += target
                FileInputStream(source).use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer =
                            ByteArray(65536)
                        var copied = 0L
                        try {
                            while (true) {
                                check(directoryStillMine())
                                val read = input.read(buffer)
                                if (read < 0) break
                                // addExact throws on overflow instead of wrapping, and the size
                                // cap below stops the copy once it passes row.sizeBytes.
                                copied = Math.addExact(copied, read.toLong())
                                // Hash/copy the exact snapshot advertised by the row. A larger
                                // live source must cancel admission instead of becoming valid later.
                                check(copied <= row.sizeBytes)
                                output.write(buffer, 0, read)
                            }
                            // The partial file's bytes are synced to disk before it can be renamed
                            // into its final name.
                            output.fd.sync()
                        } finally {
                            Arrays.fill(buffer, 0)
                        }
                    }
                }
                check(directoryStillMine())
                // After the copy, the source must still have the same size and modification time,
                // and both the partial file and the source must hash to the digest taken before
                // copying.
                check(
                    source.isFile && source.length() == row.sizeBytes &&
                        source.lastModified() == sourceModified &&
                        partial.length() == row.sizeBytes &&
                        Arrays.equals(QueueReconciler.sha256Of(partial), sourceDigest) &&
                        Arrays.equals(QueueReconciler.sha256Of(source), sourceDigest)
                )
                // renameTo reports failure by returning false, which check turns into an exception
                // so the catch block runs.
                check(partial.renameTo(target))
                val canonicalTarget = File(outboxDir.absoluteFile, replacement.fileRecordId).absoluteFile
                check(
                    !Files.isSymbolicLink(canonicalTarget.toPath()) &&
                        canonicalTarget.canonicalFile == target
                )
                replacementRows += replacement.copy(localPath = canonicalTarget.absolutePath)
            }
        } catch (cause: Throwable) {
            // On any failure, every partial and target file registered so far, including those
            // from earlier rows, is deleted before rethrowing. runCatching keeps a failed delete
            // from replacing the original exception.
            files.forEach { file -> runCatching { file.delete() } }
            throw cause
        }

        try {
            outboxStore.outboxDao.restartRejectedBatch(
                bundleId = terminalRef.element.buildKey(),
                rows = rows,
                replacements = replacementRows,
                isCurrent = TransferActionInvoker(outboxStore, ownerToken, 3),
            )
        } catch (cause: Exception) {
            // NonCancellable lets the deletion of new copies finish even when the failure is a
            // coroutine cancellation. The returned count of failures decides whether to report.
            val cleanupFailures = withContext(NonCancellable) {
                QueueReconciler.deleteStaleFiles(outboxCanonical, replacementRows, TransferActionInvoker(outboxStore, ownerToken, 3))
            }
            if (cleanupFailures > 0) {
                runCatching { reportCleanupFailure(0) }
            }
            throw cause
        }
        // Clean up the retained files of the replaced rows; failures are only reported.
        val cleanupFailed = runCatching {
            QueueReconciler.deleteStaleFiles(
                queueDirectory = File(outboxStore.context.filesDir, "manual-outbox"),
                rows = rows,
                stillCurrentOwner = TransferActionInvoker(outboxStore, ownerToken, 4),
            )
        }.getOrDefault(rows.size)
        if (cleanupFailed > 0) {
            runCatching { reportCleanupFailure(1) }
        }
        // Reaching here is the only way out of execute; every failure leaves by throwing.
        return true
    }

    /**
     * Builds the queued replacement rows for a terminal batch, or returns null when the batch does
     * not qualify for a safe restart.
     */
    private fun buildReplacements(
        terminal: ManualTransferBatchMarker,
        pending: ManualTransferBatchMarker,
    ): List<OutboxItem>? {
        // Any mismatch returns null, which execute turns into a non-restartable
        // RepositoryException.
        if (terminal.state != "terminal") return null
        val count = terminal.itemCount
        if (pending.state != "pending" || pending.serverBatchId != null ||
            terminal.ownerScope != pending.ownerScope || count != pending.itemCount ||
            terminal.clientBatchId == pending.clientBatchId || count !in 2..100 ||
            !Regex("[A-Za-z0-9_-]{1,64}").matches(pending.clientBatchId) || rows.size != count
        ) {
            return null
        }
        // For example, terminal clientBatchId "a1" with count 3 expects queued_a1_0, queued_a1_1
        // and queued_a1_2. Set equality together with rows.size == count rules out duplicate ids.
        val expectedIds = (0 until count).map { "queued_${terminal.clientBatchId}_$it" }.toSet()
        if (rows.map { it.fileRecordId }.toSet() != expectedIds) return null
        val allRejected = rows.all { row ->
            row.bundleId == terminal.buildKey() &&
                row.status == "failed" &&
                !row.locallyDismissed &&
                row.relayOutcome == "definitively_rejected" &&
                row.ackCount == 0 &&
                row.deliveredAtUtc == null &&
                row.localPath != null &&
                !row.targetDeviceId.isNullOrBlank() &&
                row.targetRecipientUserId == null
        }
        if (!allRejected) return null
        // All rows must go to one and the same device.
        if (rows.map { it.targetDeviceId }.toSet().size != 1) return null
        return rows.map { row ->
            row.copy(
                fileRecordId = "queued_${pending.clientBatchId}_${row.fileRecordId.substringAfterLast('_').toInt()}",
                status = "queued",
                bundleId = pending.buildKey(),
                ackCount = 0,
                deliveredAtUtc = null,
                relayOutcome = "not_attempted",
            )
        }
    }

    /** Reports a cleanup that left files behind; which names the step (0 restart, 1 retained copies). */
    private fun reportCleanupFailure(which: Int) {
        // The step number becomes a tag on the captured message.
        io.sentry.Sentry.withScope { scope ->
            scope.setTag("batch_retry_cleanup", which.toString())
            io.sentry.Sentry.captureMessage("Rejected batch retry left files behind")
        }
    }
}
