/*
 * Creates, lists and revokes encrypted share links against a relay API, tying each step to a
 * device identity. The public entry points return Result values, and failures from create and load
 * are also recorded as Sentry breadcrumbs. Around most network and store calls,
 * requireFreshIdentity checks that the signed-in identity and server origin are unchanged, so work
 * started under one session stops if the session changes. An upload hashes the source with
 * SHA-256, sends it in chunks through retryWithBackoff, then finalizes with completeUpload, which
 * resends any chunks that a 409 reply lists as missing.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.SessionMismatchException as StaleIdentityException
import app.clipboard3.SessionStore
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.ShareLinkUploadIntentDao
import com.pritabex.app.data.model.ShareLinkResponse
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.model.ShareLinkUploadCompleteRequest
import io.sentry.Breadcrumb
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.clipboard3.canonicalOrigin
import com.pritabex.app.data.model.ShareLinkOwnerCopy
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

/**
 * Holds the relay API, the session store, the upload-intent DAO, the protected link store and the
 * owner-copy sync. Each operation runs against an identity that is either passed in or read from
 * the store.
 */
class ShareLinkRepository(
    internal val api: PritaBexApi,
    internal val tokenStore: SessionStore,
    internal val uploadIntentDao: ShareLinkUploadIntentDao,
    internal val e2eKeyStore: ProtectedShareLinkStore,
    private val ownerCopySync: ShareLinkRepository2,
    internal val context: Context,
) {
    suspend fun createShareLink(
        sourceUri: Uri,
        originalFileName: String,
        deviceIdentity: DeviceIdentity?,
        expiryHours: Int,
        downloadLimit: Int?,
        onProgress: (Int) -> Unit,
    ): Result<CreatedShareLink> {
        // A null identity skips the block, so the sign-in failure below is returned without a
        // breadcrumb.
        val result = deviceIdentity?.let { identity ->
            reportingFailures {
                createShareLinkOnIo(identity, sourceUri, originalFileName, expiryHours, downloadLimit, onProgress)
            }
        }
        return result ?: Result.failure(ShareLinkException("Sign in before creating a share link"))
    }

    suspend fun loadShareLinks(limit: Int, deviceIdentity: DeviceIdentity?): Result<List<ShareLinkSummary>> {
        val result = deviceIdentity?.let { identity ->
            reportingFailures {
                try {
                    // The identity is checked before and after the list request, so a sign-out or
                    // server switch while the request is in flight turns into a failure instead of
                    // mixing accounts.
                    requireFreshIdentity(identity)
                    val body = retryWithBackoff("load share links") { api.getShareLinks(limit, identity) }
                    requireFreshIdentity(identity)
                    // Links this device created carry their local URL (with the key fragment) from
                    // the protected store; the others are filled in from the owner copies.
                    val links = body.links.map { link ->
                        runCatching { e2eKeyStore.findCompletedLink(identity.accountId, link.id) }.getOrNull()
                            ?.let { link.copy(localShareUrl = it.url) } ?: link
                    }
                    // If the protected store lookup fails for one link, that link stays as the
                    // relay returned it. The id set holds only links that already carry a local
                    // URL: links a, b and c, with a local URL only for b, give {b}.
                    Result.success(
                        mergeOwnerCopies(
                            identity,
                            ArrayList(links),
                            links.filter { !it.localShareUrl.isNullOrEmpty() }.mapTo(LinkedHashSet()) { it.id },
                            body.ownerCopies,
                        ),
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    Result.failure(cause)
                }
            }
        }
        return result ?: Result.failure(ShareLinkException("Sign in before loading share links"))
    }

    suspend fun revokeShareLink(id: String): Result<Unit> {
        try {
            // Unlike create and load, revoke reads the identity from the store itself, and its
            // failures do not go through reportingFailures.
            val identity = tokenStore.currentIdentity()
                ?: throw ShareLinkException("Sign in before revoking a share link")
            requireFreshIdentity(identity)
            // The local intent is looked up before the relay call, so local cleanup can follow
            // once the revoke is confirmed.
            val intentId = findActiveLink(id, identity)
            requireFreshIdentity(identity)
            val response = api.revokeShareLink(id, identity)
            requireFreshIdentity(identity)
            if (!response.isSuccessful) {
                response.errorBody()?.close()
                throw ShareLinkException("Could not revoke this link")
            }
            val link = response.body() ?: throw ShareLinkException("The relay returned an empty revoke response")
            // The reply must echo the same id and report revoked or already_revoked, so revoking a
            // link a second time still succeeds and still cleans up.
            if (link.id != id || link.status !in setOf("revoked", "already_revoked")) {
                throw ShareLinkException("The relay returned an invalid revoke response")
            }
            // Only a link that matches a local upload intent has a stored row and key to drop; any
            // other link just returns success.
            if (intentId != null) {
                uploadIntentDao.delete(intentId, identity.accountId)
                e2eKeyStore.removeEncryptionKey(intentId)
            }
            return Result.success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return Result.failure(cause)
        }
    }

    /**
     * A failure returned as a Result is logged with its message, or with the exception's simple
     * class name when the message is null. Exceptions thrown out of the block propagate
     * unreported.
     */
    private suspend fun <T> reportingFailures(block: suspend () -> Result<T>): Result<T> {
        val result = block()
        result.exceptionOrNull()?.let { reportRelayIssue(it.message ?: it.javaClass.simpleName) }
        return result
    }

    private suspend fun createShareLinkOnIo(
        identity: DeviceIdentity,
        sourceUri: Uri,
        originalFileName: String,
        expiryHours: Int,
        downloadLimit: Int?,
        onProgress: (Int) -> Unit,
    ): Result<CreatedShareLink> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because the upload path does blocking file reads and hashing.
        try {
            requireFreshIdentity(identity)
            // The encrypted upload resumes a matching unfinished intent and syncs the owner copy; a
            // failed owner-copy sync does not fail the create.
            val created = runShareLinkUpload(this, identity, originalFileName, expiryHours, downloadLimit, sourceUri) {
                onProgress(it.toInt())
            }.getOrThrow()
            // Reported after the upload returns, so the caller always ends on 100 even if the last
            // callback was lower.
            onProgress(100)
            Result.success(created)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }

    /**
     * Makes up to five finalize requests. A 409 whose body names missing chunks resends those
     * chunks and counts as an attempt, with no wait. A 5xx, 408 or 429 waits and retries. Any
     * other status fails at once.
     */
    private suspend fun completeUpload(
        identity: DeviceIdentity,
        activityId: String,
        file: File,
        chunkSize: Long,
        chunkCount: Int,
        uploadSize: Long,
        contentHash: String,
        keyFragment: String,
        originalFileName: String,
        fileSize: Long,
        onProgress: (Int) -> Unit,
    ): CreatedShareLink {
        val maxAttempts = 5
        var attempt = 0
        while (attempt < maxAttempts) {
            currentCoroutineContext().ensureActive()
            requireFreshIdentity(identity)
            val response = api.completeShareLinkUpload(activityId, ShareLinkUploadCompleteRequest(contentHash), identity)
            requireFreshIdentity(identity)
            if (response.isSuccessful) {
                // Positional copy keeps the relay's id and token and replaces the file name and
                // size with the local values.
                val link = response.body()?.copy(response.body()!!.id, response.body()!!.token, originalFileName, fileSize)
                    ?: throw ShareLinkException("The relay returned an empty link")
                // The finalize request carries only the content hash; the share URL is built
                // locally from the token and the key fragment.
                return CreatedShareLink(link, buildShareUrl(link.token, keyFragment, identity))
            }
            // The relay answers 409 with the chunks it is still missing.
            if (response.code() == 409) {
                val body = response.errorBody()?.string() ?: ""
                // Example: with chunkCount 4 and a body listing [3, 1, 9, 1], only chunks 3 and 1
                // are resent.
                val missing = missingChunks(body, chunkCount)
                if (missing.isNotEmpty()) {
                    runTransfer(identity, file, activityId, chunkSize, uploadSize, contentHash, missing, onProgress)
                    attempt++
                    continue
                }
            }
            val code = response.code()
            // A 409 with no usable list of missing chunks lands here and, being below 500, fails
            // immediately.
            if (code < 500 && code != 408 && code != 429) {
                response.errorBody()?.close()
                throw ShareLinkException("Could not finalize the share link")
            }
            // Waits are 500, 1000 and 2000 ms, then 4000 ms for each later attempt.
            delay(minOf(500L shl minOf(attempt, 3), 8000L))
            attempt++
        }
        // Reached after five attempts, counting both chunk resends and retryable errors.
        throw ShareLinkException("The link upload could not be finalized")
    }

    private fun missingChunks(body: String, chunkCount: Int): List<Int> {
        // Unparsable JSON, a missing array or any non-integer entry gives an empty list, which the
        // caller treats as a plain failure.
        if (chunkCount <= 0) return emptyList()
        return runCatching {
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("missingChunks")!!
                .mapNotNull { element -> element.asInt.takeIf { it in 0 until chunkCount } }
                .distinct()
        }.getOrDefault(emptyList())
    }

    /**
     * Builds a link from an upload the relay already finished for this file key and content hash.
     * Any error, non-success reply or failed check returns null instead of throwing; only
     * cancellation propagates.
     */
    private suspend fun findReadyLink(
        identity: DeviceIdentity,
        fileKey: String,
        contentHash: String,
        keyFragment: String,
        originalFileName: String,
        fileSize: Long,
    ): CreatedShareLink? {
        val response = try {
            requireFreshIdentity(identity)
            val lookup = api.lookupShareLink(
                identity,
                fileKey,
                "chunked",
                contentHash = contentHash,
                includePublicToken = true,
            )
            requireFreshIdentity(identity)
            lookup
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return null
        }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return null
        }
        val lookup = response.body() ?: return null
        // Only version-1 encrypted links in the link-ready state are reused. A hash that differs
        // only in letter case still matches.
        if (lookup.status != "link-ready" || lookup.encryptionVersion != 1) return null
        if (lookup.activityId.isNullOrBlank()) return null
        if (lookup.token.isNullOrBlank() || !lookup.contentHash.equals(contentHash, ignoreCase = true)) return null
        // Missing timestamps become empty strings, and the relay's hash is used over the local one
        // when present.
        val link = ShareLinkResponse(
            lookup.activityId,
            lookup.token,
            originalFileName,
            fileSize,
            lookup.contentHash ?: contentHash,
            null,
            0,
            lookup.createdAtUtc ?: "",
            lookup.expiresAtUtc ?: "",
            lookup.recipientEmail,
            encryptionVersion = lookup.encryptionVersion,
        )
        return CreatedShareLink(link, buildShareUrl(link.token, keyFragment, identity))
    }

    /**
     * Reads the whole source once to get its byte count and hex SHA-256. The method blocks, so it
     * takes the caller's coroutine context in order to check cancellation and the identity before
     * each 80 KiB read.
     */
    private fun measureFile(
        identity: DeviceIdentity,
        resolver: ContentResolver,
        sourceUri: Uri,
        scopeContext: CoroutineContext,
    ): SourceDigest {
        val digest = MessageDigest.getInstance("SHA-256")
        // A null stream from runIfIdentity is reported as an unreadable file.
        val stream = tokenStore.runIfIdentity(identity) { resolver.openInputStream(sourceUri) }
            ?: throw ShareLinkException("Could not read the selected file")
        val size = stream.use { input ->
            val buffer = ByteArray(81920)
            var total = 0L
            while (true) {
                scopeContext.ensureActive()
                requireFreshIdentity(identity)
                val read = input.read(buffer)
                if (read <= 0) break
                // addExact throws ArithmeticException instead of wrapping if the total passes
                // Long.MAX_VALUE.
                total = Math.addExact(total, read.toLong())
                digest.update(buffer, 0, read)
            }
            total
        }
        return SourceDigest(size, ShareLinkCodec.toHex(digest.digest()))
    }

    private suspend fun recordOwnerCopy(
        identity: DeviceIdentity,
        created: CreatedShareLink,
        originalFileName: String,
        fileSize: Long,
    ) {
        try {
            // With no owner-copy context or no account key there is nothing to sync, and the
            // method returns quietly.
            val ctx = ownerCopySync.findOwnerCopy(identity) ?: return
            val key = ctx.accountKey ?: return
            ownerCopySync.uploadOwnerCopy(identity, ctx.keyVersion, key, created.id, created.url, originalFileName, fileSize)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Syncing the owner copy is best effort.
        }
    }

    private fun reportRelayIssue(message: String) {
        // runCatching swallows any Sentry error, so reporting never turns into a new failure.
        runCatching { Sentry.configureScope { scope -> scope.addBreadcrumb(Breadcrumb(message)) } }
    }

    private suspend fun mergeOwnerCopies(
        identity: DeviceIdentity,
        links: ArrayList<ShareLinkSummary>,
        linkIds: LinkedHashSet<String>,
        ownerCopies: Map<String, ShareLinkOwnerCopy>?,
    ): List<ShareLinkSummary> =
        try {
            // If resolving owner copies throws, the links from the relay and the protected store
            // are returned unchanged.
            ownerCopySync.resolveLinksWithTimeout(identity, links, linkIds, ownerCopies)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            links
        }

    /**
     * Sends chunkCount chunks in order and hashes what it sends. It then requires that exactly
     * uploadSize bytes were read, that the stream is at its end and that the hash equals
     * contentHash; any mismatch means the file changed.
     */
    internal suspend fun uploadChunks(
        identity: DeviceIdentity,
        input: FileInputStream,
        activityId: String,
        chunkSize: Long,
        chunkCount: Int,
        uploadSize: Long,
        contentHash: String,
        onProgress: (Int) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var sent = 0L
        for (index in 0 until chunkCount) {
            currentCoroutineContext().ensureActive()
            // Example: uploadSize 10 and chunkSize 4 give lengths 4, 4 and 2. A chunkCount larger
            // than needed hits a zero length and throws.
            val length = minOf(chunkSize, uploadSize - sent).toInt()
            if (length <= 0) throw ShareLinkException("The selected file changed while it was being sent")
            val chunk = readChunk(input, length)
                ?: throw ShareLinkException("The selected file changed while it was being sent")
            sent += chunk.size
            digest.update(chunk)
            // Each chunk is retried on its own, so a transient failure resends only that chunk.
            retryWithBackoff("upload chunk") {
                requireFreshIdentity(identity)
                ShareLinkChunkUploader(this, identity, activityId, index, chunk).upload()
            }
            // With three chunks, progress goes 33, 66, 100.
            onProgress((index + 1) * 100 / chunkCount)
        }
        if (sent != uploadSize || input.read() != -1) {
            throw ShareLinkException("The selected file changed while it was being sent")
        }
        if (!ShareLinkCodec.toHex(digest.digest()).equals(contentHash, ignoreCase = true)) {
            throw ShareLinkException("The selected file changed while it was being sent")
        }
    }

    /**
     * Fills exactly length bytes over as many reads as needed. An early end of stream returns null
     * rather than a short chunk.
     */
    private fun readChunk(input: InputStream, length: Int): ByteArray? {
        if (length <= 0) return null
        val chunk = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(chunk, offset, length - offset)
            if (read <= 0) return null
            offset += read
        }
        return chunk
    }

    /**
     * An IllegalArgumentException from the codec becomes a ShareLinkException that carries its
     * message.
     */
    private fun buildShareUrl(token: String, keyFragment: String, identity: DeviceIdentity): String {
        requireFreshIdentity(identity)
        return try {
            ShareLinkCodec.buildUrl(identity.serverUrl, token, keyFragment)
        } catch (cause: IllegalArgumentException) {
            throw ShareLinkException(cause.message ?: "The server address is not available")
        }
    }

    /**
     * Throws unless the store still holds this identity and its current server URL, after
     * canonicalOrigin, equals the identity's server URL. Callers run it around suspensions, so a
     * sign-out or server change in between stops the operation.
     */
    private fun requireFreshIdentity(identity: DeviceIdentity) {
        val store = tokenStore
        store.requireIdentity(identity)
        if (store.getServerUrl().canonicalOrigin() != identity.serverUrl) {
            throw StaleIdentityException()
        }
    }

    /**
     * Rereads the whole local upload file to recheck its hash, while resending only the chunk
     * indexes listed in missing.
     */
    private suspend fun runTransfer(
        identity: DeviceIdentity,
        file: File,
        activityId: String,
        chunkSize: Long,
        uploadSize: Long,
        contentHash: String,
        missing: List<Int>,
        onProgress: (Int) -> Unit,
    ) {
        FileInputStream(file).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            // The chunk count is the ceiling of uploadSize over chunkSize: 10 bytes in chunks of 4
            // give (10 + 3) / 4 = 3. A zero or negative size, or a count beyond Int range, is
            // rejected.
            val chunkCount = if (uploadSize > 0L && chunkSize > 0L) {
                ((uploadSize + chunkSize - 1L) / chunkSize).takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()
            } else {
                null
            }
            if (chunkCount == null) throw ShareLinkException("The relay returned an invalid chunk size")
            var sent = 0L
            for (index in 0 until chunkCount) {
                currentCoroutineContext().ensureActive()
                val length = minOf(chunkSize, uploadSize - sent).toInt()
                val chunk = readChunk(input, length)
                    ?: throw ShareLinkException("The selected file changed while it was being sent")
                sent += chunk.size
                digest.update(chunk)
                // Every chunk is hashed, only the missing ones are sent again.
                if (missing.contains(index)) {
                    retryWithBackoff("upload chunk") {
                        requireFreshIdentity(identity)
                        ShareLinkChunkUploader(this, identity, activityId, index, chunk).upload()
                    }
                }
            }
            // Progress jumps to 100 only after the size, the end of file and the hash all match.
            if (sent == uploadSize && input.read() == -1 &&
                ShareLinkCodec.toHex(digest.digest()).equals(contentHash, ignoreCase = true)
            ) {
                onProgress(100)
                return
            }
            throw ShareLinkException("The selected file changed while it was being sent")
        }
    }

    /**
     * Maps a relay link id to the local upload intent that produced it and returns that intent's
     * operationId, or null. A blank id returns null without touching the DAO.
     */
    private suspend fun findActiveLink(shareLinkId: String, deviceIdentity: DeviceIdentity): String? {
        if (shareLinkId.isBlank()) return null
        requireFreshIdentity(deviceIdentity)
        val intents = uploadIntentDao.listActiveForAccount(deviceIdentity.accountId, 33)
        requireFreshIdentity(deviceIdentity)
        // The search runs under a 5 second timeout that yields null, which revokeShareLink treats
        // as no local intent.
        val intentId = withTimeoutOrNull(5000L) {
            requireFreshIdentity(deviceIdentity)
            intents.firstOrNull { it.uploadId == shareLinkId }?.operationId
        }
        // A null result, whether nothing was found or the search timed out, gets one more identity
        // check before returning.
        if (intentId == null) requireFreshIdentity(deviceIdentity)
        return intentId
    }

    /**
     * Calls block with the api up to five times. A success returns the body, and an empty body
     * fails at once. Statuses below 500 other than 408 and 429 fail at once with the code, while
     * 5xx, 408 and 429 wait and retry. Other exceptions are retried, and one on the fifth try
     * becomes a ShareLinkException with its message.
     */
    internal suspend fun <T> retryWithBackoff(operation: String, block: suspend (PritaBexApi) -> Response<T>): T {
        val maxAttempts = 5
        var attempt = 0
        while (true) {
            if (attempt >= maxAttempts) throw ShareLinkException("Could not $operation")
            currentCoroutineContext().ensureActive()
            try {
                val response = block(api)
                if (response.isSuccessful) {
                    return response.body()
                        ?: throw ShareLinkException("The relay returned an empty response while trying to $operation")
                }
                val code = response.code()
                if (code < 500 && code != 408 && code != 429) {
                    response.errorBody()?.close()
                    throw ShareLinkException("Could not $operation (${response.code()})")
                }
                // The error body is closed before retrying so the OkHttp connection is released.
                response.errorBody()?.close()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: ShareLinkException) {
                throw cause
            } catch (cause: Exception) {
                if (attempt == 4) {
                    throw ShareLinkException("Could not $operation: ${cause.message ?: "network error"}")
                }
            }
            delay(minOf(500L shl minOf(attempt, 3), 8000L))
            attempt++
        }
    }

    // Names the encrypted upload (runShareLinkUpload) and the chunk uploader use for the steps above.
    internal fun requireSession(identity: DeviceIdentity) = requireFreshIdentity(identity)

    internal fun verifySession(identity: DeviceIdentity) = requireFreshIdentity(identity)

    internal fun reportError(message: String) = reportRelayIssue(message)

    internal fun reportRevokeResolution(message: String) = reportRelayIssue(message)

    /**
     * Passes the caller's coroutine context so the blocking read loop in measureFile can still
     * notice cancellation.
     */
    internal suspend fun computeFileDigest(identity: DeviceIdentity, resolver: ContentResolver, sourceUri: Uri): SourceDigest =
        measureFile(identity, resolver, sourceUri, currentCoroutineContext())

    internal suspend fun fetchExistingLink(
        session: DeviceIdentity,
        operationId: String,
        uploadSha: String,
        fragment: String,
        fileName: String,
        plaintextSize: Long,
    ): CreatedShareLink? = findReadyLink(session, operationId, uploadSha, fragment, fileName, plaintextSize)

    /**
     * Adapts the Int percentage callback of uploadChunks to the Long callback that callers pass.
     */
    internal suspend fun sendChunks(
        session: DeviceIdentity,
        input: FileInputStream,
        uploadId: String,
        chunkSize: Long,
        totalChunks: Int,
        uploadSize: Long,
        uploadSha: String,
        progress: (Long) -> Unit,
    ) = uploadChunks(session, input, uploadId, chunkSize, totalChunks, uploadSize, uploadSha) { progress(it.toLong()) }

    /**
     * Adapts completeUpload's Int progress to a Long callback in the same way.
     */
    internal suspend fun finalizeUpload(
        session: DeviceIdentity,
        uploadId: String,
        uploadFile: File,
        chunkSize: Long,
        totalChunks: Int,
        uploadSize: Long,
        uploadSha: String,
        fragment: String,
        fileName: String,
        plaintextSize: Long,
        progress: (Long) -> Unit,
    ): CreatedShareLink = completeUpload(
        session, uploadId, uploadFile, chunkSize, totalChunks, uploadSize, uploadSha, fragment, fileName, plaintextSize,
    ) { progress(it.toLong()) }

    internal suspend fun syncOwnerCopy(session: DeviceIdentity, created: CreatedShareLink, fileName: String, sizeBytes: Long) =
        recordOwnerCopy(session, created, fileName, sizeBytes)

    /** Completed links are kept in the protected store, with the key fragment in their URL. */
    internal val manifestDao: ProtectedShareLinkStore get() = e2eKeyStore

    /** Runs the steps one after another; a step that throws stops the rest. */
    internal suspend fun runInSequence(vararg steps: suspend () -> Unit) {
        for (step in steps) step()
    }

    /** At most two local files are read at once for share links. */
    internal fun <T> withLocalFileReadCapacity(block: () -> T): T {
        // This is a java.util.concurrent Semaphore, so acquire blocks the calling thread instead
        // of suspending. The finally releases the permit even when block throws.
        localFileReads.acquire()
        try {
            return block()
        } finally {
            localFileReads.release()
        }
    }

    private companion object {
        /**
         * Held in the companion object, so the two permits are shared by every repository instance
         * in the process.
         */
        val localFileReads = java.util.concurrent.Semaphore(2)
    }
}
