package com.pritabex.app.data.repository

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** How [downloadFile] ends: a [DownloadFailure] for an HTTP status it cannot use, or one of the objects below. */
internal typealias DownloadOutcome = FailureReason

/** Every declared byte arrived and the SHA-256 matched. */
internal object DownloadSuccess : FailureReason

/** The bytes arrived but their SHA-256 differs from the expected one. */
internal object ChecksumMismatch : FailureReason

/** The reply carried more bytes than declared. */
internal object ResponseTooLarge : FailureReason

// Minimum number of newly written bytes between two progress reports.
internal const val PROGRESS_STEP = 256L * 1024

internal fun makeByteRange(start: Long?, end: Long?): RemoteFetchProgress? {
    // Non-positive or missing values give no progress. A start past the end is capped, so (150,
    // 100) becomes (100, 100).
    if (start == null || end == null || start <= 0L || end <= 0L) return null
    return RemoteFetchProgress(start.coerceAtMost(end), end)
}

// Returns the trimmed header if it is a strong ETag: quoted and without the weak `W/`
// prefix. Anything else yields `null`.
internal fun parseStrongEtag(header: String?): String? {
    val tag = header?.trim().orEmpty()
    if (tag.isEmpty()) return null
    if (
        !tag.startsWith("W/") &&
        tag.length >= 2 &&
        tag.startsWith('"') &&
        tag.endsWith('"')
    ) return tag
    return null
}

// Returns the start offset of a `Content-Range` header when it is well formed, its
// total equals [totalLength] (or is `*`) and its end lies inside the file; otherwise `null`.
internal fun parseContentRange(totalLength: Long, header: String?): Long? {
    val match = CONTENT_RANGE_REGEX.find(header ?: return null) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3]
    if (end < start) return null
    if (total != "*" && total.toLongOrNull() != totalLength) return null
    // Offsets are zero-based, so for totalLength 1000 the last valid end is 999.
    if (end >= totalLength) return null
    return start
}

private val CONTENT_RANGE_REGEX = Regex(
    """^\s*bytes\s+(\d+)-(\d+)/(\d+|\*)\s*$""",
    RegexOption.IGNORE_CASE,
)

// Downloads [totalLength] bytes into [file] and checks their SHA-256 against
// [expectedSha256]:
//   - the first request asks for the whole file; a 2xx reply with a body is accepted and
//     its strong ETag remembered;
//   - after an I/O failure with some bytes already written (and below [maxRetries]
//     retries), it waits [retryDelayMillis] and asks for the rest with a `Range` header,
//     passing the remembered ETag along;
//   - a `206` reply is appended only when its `Content-Range` starts exactly at the
//     bytes already written; a `200` reply restarts the file from zero; any other
//     status yields [DownloadFailure];
//   - more bytes than expected yield [ResponseTooLarge], an early end of the stream an
//     [EOFException];
//   - progress reports the total number of written bytes.
internal suspend fun downloadFile(
    file: File,
    totalLength: Long,
    expectedSha256: String,
    fetch: suspend (range: String?, ifRange: String?) -> ObservedInputStream,
    checkActive: () -> Unit,
    onProgress: (Long) -> Unit,
    maxRetries: Int,
    retryDelayMillis: (Int) -> Long,
    bufferSize: Int,
): DownloadOutcome {
    val digest = MessageDigest.getInstance("SHA-256")
    var downloaded = 0L
    var etag: String? = null
    val buffer = ByteArray(bufferSize)
    var attempt = 0
    while (true) {
        coroutineContext.ensureActive()
        checkActive()
        val resuming = downloaded > 0L
        try {
            val range = if (resuming) "bytes=$downloaded-" else null
            val ifRange = if (resuming) etag else null
            val response = fetch(range, ifRange)
            response.use {
                checkActive()
                val append: Boolean
                if (!resuming) {
                    val status = response.statusCode
                    if (status in 200..299 && response.body != null) {
                        etag = parseStrongEtag(response.etag)
                        append = false
                    } else {
                        return DownloadFailure(status)
                    }
                } else {
                    val status = response.statusCode
                    val body = response.body
                    // A full 200 while resuming, for example when If-Range no longer matches,
                    // resends the whole file, so the count and digest start again.
                    if (status == 200) {
                        if (body == null) return DownloadFailure(status)
                        downloaded = 0L
                        digest.reset()
                        etag = parseStrongEtag(response.etag)
                        append = false
                    } else if (status == 206) {
                        val start = parseContentRange(totalLength, response.contentRange)
                        // Appending is only correct when the server resumes exactly at the current
                        // file end. Any other offset would misplace bytes and break the digest.
                        if (start == null || start != downloaded || body == null) {
                            return DownloadFailure(response.statusCode)
                        }
                        append = true
                    } else {
                        return DownloadFailure(status)
                    }
                }
                val keepLength = if (append) downloaded else 0L
                // Truncates to the bytes that will be kept, so leftovers from a failed attempt
                // never stay behind the new data.
                RandomAccessFile(file, "rw").use { it.setLength(keepLength) }
                if (!append) {
                    downloaded = 0L
                    digest.reset()
                }
                val input = requireNotNull(response.body)
                // Starting from the resumed count avoids an immediate report after resuming.
                var reported = downloaded
                FileOutputStream(file, append).use { out ->
                    while (true) {
                        coroutineContext.ensureActive()
                        checkActive()
                        val remaining = totalLength - downloaded
                        // Near the end, ask for one byte more than expected to detect an oversized body.
                        val toRead = if (remaining >= buffer.size) {
                            buffer.size
                        } else {
                            (remaining.coerceAtLeast(0L) + 1L).toInt()
                        }
                        val read = input.read(buffer, 0, toRead)
                        if (read < 0) break
                        if (read == 0) continue
                        // toRead was at most remaining + 1, so a longer read means the body
                        // exceeds totalLength. For example, with 10 bytes left, 11 are requested,
                        // and getting 11 means the reply is too large.
                        if (read > remaining) return ResponseTooLarge
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        // The final byte always triggers a report, even inside the last step.
                        if (downloaded - reported >= PROGRESS_STEP || downloaded == totalLength) {
                            reported = downloaded
                            onProgress(downloaded)
                        }
                    }
                }
                if (downloaded < totalLength) {
                    throw EOFException("Download ended at $downloaded of $totalLength bytes")
                }
            }
            coroutineContext.ensureActive()
            checkActive()
            // Lowercase hex is compared ignoring case and surrounding spaces in the expected
            // value.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            return if (downloaded == totalLength && hash.equals(expectedSha256.trim(), ignoreCase = true)) {
                DownloadSuccess
            } else {
                ChecksumMismatch
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Only a partial download is retried. With nothing written there is nothing to resume,
            // and with every byte written the failure came after the body was read. Either case,
            // or running out of retries, rethrows.
            if (downloaded <= 0L || downloaded >= totalLength || attempt >= maxRetries) throw e
            attempt++
            delay(retryDelayMillis(attempt))
        }
    }
}
