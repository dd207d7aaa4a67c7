/*
 * Downloads a remote browse file into a temporary file under the cache's remote_browse directory
 * and checks it against the size and SHA-256 the relay declared. The result is either a
 * RemoteBrowseSuccess holding that file or a RemoteBrowseFailure carrying a message. The temporary
 * file is placed in the shared temporaryFile ref as soon as it exists, and the finally block
 * deletes it and clears the ref unless the success path was reached. Cancellation is rethrown, and
 * any other exception is reported and turned into a failure. After the download reports success,
 * verifyDownloadedFile hashes the file again from disk.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.repository.ApiResponseHelpers.reportBrowseIssue
import com.pritabex.app.data.repository.ApiResponseHelpers.safeFileName
import com.pritabex.app.data.repository.ApiResponseHelpers.deletePartialFile
import com.pritabex.app.data.model.BrowseStatus
import app.clipboard3.ErrorReporter
import app.clipboard3.AuthSessionSnapshot
import java.security.MessageDigest
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class DownloadWorker(
    private val file: BrowseStatus,
    private val repository: RemoteBrowseRepository,
    private val fileName: String,
    private val temporaryFile: Ref.ObjectRef<File?>,
    private val session: AuthSessionSnapshot,
    private val deleteCloudAfterDownload: Boolean,
    private val remoteFileId: String,
    private val onProgress: (Float) -> Unit,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        // Once set, the downloaded file is handed to the caller and must not be deleted
        var completed = false
        try {
            // Size and hash are both required, and a missing one fails before any file is created,
            // so there is nothing to clean up yet.
            val fileSize = file.fileSizeBytes
                ?: return RemoteBrowseFailure("The relay did not provide file integrity metadata", null)
            val expectedSha256 = file.fileSha256?.trim()
                ?: return RemoteBrowseFailure("The relay did not provide file integrity metadata", null)
            if (!RemoteBrowseRepository.SHA256_HEX_PATTERN.matches(expectedSha256)) {
                return RemoteBrowseFailure("The relay did not provide file integrity metadata", null)
            }
            // The result of mkdirs is not checked; if the directory is missing, createTempFile
            // throws and the catch block turns that into a failure.
            val directory = File(repository.context.cacheDir, "remote_browse").apply { mkdirs() }
            val safeName = safeFileName(fileName)
                ?: return RemoteBrowseFailure("Downloaded file name is invalid", null)
            // A name such as "report.pdf" becomes something like "remote-<random>-report.pdf"
            // inside the directory.
            val destination = File.createTempFile("remote-", "-$safeName", directory)
            // The file is published before the path check, so a failing require still leaves it
            // for the finally block to delete.
            temporaryFile.element = destination
            require(destination.canonicalFile.parentFile == directory.canonicalFile) {
                "Downloaded file path escaped the remote browse cache"
            }
            val outcome = downloadFile(
                destination,
                fileSize,
                expectedSha256,
                { range: String?, ifRange: String? -> repository.openDownload(remoteFileId, session, range, ifRange) },
                { repository.requireValidSession(session, deleteCloudAfterDownload) },
                { downloaded: Long -> onProgress(downloaded.toFloat() / fileSize) },
                3,
                { attempt: Int -> attempt * 1_000L },
                81920,
            )
            return when (outcome) {
                DownloadSuccess -> {
                    // Cancellation and session validity are checked both before and after hashing,
                    // because hashing a large file takes time.
                    coroutineContext.ensureActive()
                    repository.requireValidSession(session, deleteCloudAfterDownload)
                    if (!verifyDownloadedFile(destination, fileSize, expectedSha256)) {
                        return RemoteBrowseFailure("The downloaded remote file failed its integrity check", null)
                    }
                    coroutineContext.ensureActive()
                    repository.requireValidSession(session, deleteCloudAfterDownload)
                    val downloaded = requireNotNull(temporaryFile.element)
                    // Set only after the last check, so a throw from any earlier step leaves the
                    // file to be deleted.
                    completed = true
                    RemoteBrowseSuccess(downloaded)
                }
                ChecksumMismatch -> RemoteBrowseFailure("The downloaded remote file failed its integrity check", null)
                ResponseTooLarge -> {
                    reportBrowseIssue("remote_browse_download_size_exceeded")
                    RemoteBrowseFailure("The downloaded remote file exceeded its declared size", null)
                }
                else -> RemoteBrowseFailure(
                    ErrorReporter.httpErrorMessage(repository.context, (outcome as DownloadFailure).code),
                    null,
                )
            }
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation keeps propagating; the finally block still removes the
            // partial file.
            throw cause
        } catch (cause: Exception) {
            reportBrowseIssue("remote_browse_download_failed")
            return RemoteBrowseFailure(
                ErrorReporter.errorMessage(repository.context, cause, "remote_download"),
                null,
            )
        } finally {
            if (!completed) {
                deletePartialFile(temporaryFile.element)
                temporaryFile.element = null
            }
        }
    }
}

/** The file on disk still has the declared length and SHA-256. */
private fun verifyDownloadedFile(file: File, size: Long, expectedSha256: String): Boolean {
    // Comparing the length first skips hashing a file that cannot match.
    if (!file.isFile || file.length() != size) return false
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(81920)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters, and
    // ignoreCase lets an uppercase expected hash match.
    return digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedSha256, ignoreCase = true)
}
