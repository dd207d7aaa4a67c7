/*
 * Lets the user list and fetch files from their other devices through the relay. runRequest posts
 * a browse request for a device and polls its status until it completes, fails or the wait runs
 * out. downloadFile streams a requested file into a cache temp file and keeps it only if its size
 * and SHA-256 match what the relay declared. saveToDownloads then copies that file into a hidden
 * pending Downloads entry and publishes it last. Each step takes an AuthSessionSnapshot and checks
 * it against SessionStore after network calls and between copied buffers, so work stops once the
 * snapshot is no longer current.
 */
package com.pritabex.app.data.repository

import android.annotation.SuppressLint
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import com.foldpair.app.R
import app.clipboard3.AuthSessionSnapshot
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import android.content.Context
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.BrowseRequestBody
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.RemoteDeviceInfo
import java.io.IOException
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.ui.sharedfolder.BrowseViewModel
import app.ui.sharedfolder.NeedsPro

/** Copies a downloaded temp file into Downloads, re-checking the session while it writes. */
@SuppressLint("NewApi")
internal suspend fun RemoteBrowseRepository.saveToDownloads(
    session: AuthSessionSnapshot,
    displayName: String,
    encrypted: Boolean,
    source: File,
): RemoteBrowseResult<String> {
    val resolver = context.contentResolver
    // uri and published drive cleanup: once an entry is inserted, every exit except the success
    // return deletes it, including cancellation and errors.
    var uri: Uri? = null
    var published = false
    var failure: RemoteBrowseResult<String>
    try {
        // An invalid name returns before anything is inserted, so there is no entry to delete.
        val name = ApiResponseHelpers.safeFileName(displayName)
            ?: return RemoteBrowseFailure("Downloaded file name is invalid", null)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            // The MIME type is guessed from the file extension; an unknown extension falls back to
            // application/octet-stream.
            put(MediaStore.Downloads.MIME_TYPE, java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
            // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is done and
            // it is published.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // The insert runs through withValidSession with the snapshot; a null Uri reports a failure
        // and returns while uri is still null, so nothing is deleted.
        val target: Uri = withValidSession(session) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } ?: run {
            ApiResponseHelpers.reportBrowseIssue("remote_browse_save_failed")
            return RemoteBrowseFailure("Could not create the download entry", null)
        }
        uri = target
        // openOutputStream can return null, which leaves copied null; otherwise the use block
        // yields Unit once the loop reaches end of stream.
        val copied = resolver.openOutputStream(target)?.use { output ->
            FileInputStream(source).use { input ->
                val buffer = ByteArray(81920)
                while (true) {
                    // Before each read of up to 81920 bytes the coroutine must still be active and
                    // the snapshot still current, so cancelling or switching sessions stops the
                    // copy within one buffer.
                    currentCoroutineContext().ensureActive()
                    requireValidSession(session, encrypted)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-byte read writes nothing and the loop reads again.
                    if (read > 0) output.write(buffer, 0, read)
                }
            }
        }
        if (copied == null) {
            ApiResponseHelpers.reportBrowseIssue("remote_browse_save_failed")
            failure = RemoteBrowseFailure("Could not open the download for writing", null)
        } else {
            // Checked again after the last buffer, so a cancellation or session change during the
            // final write leaves the entry unpublished.
            currentCoroutineContext().ensureActive()
            requireValidSession(session, encrypted)
            // values is reused; clearing it makes the update change only IS_PENDING.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            // Setting IS_PENDING to 0 publishes the file; the update runs under withValidSession,
            // as the insert did.
            val updated = withValidSession(session) { resolver.update(target, values, null, null) }
            // Any row count other than exactly one is a failure; the entry stays pending and is
            // deleted below.
            if (updated != 1) {
                ApiResponseHelpers.reportBrowseIssue("remote_browse_save_failed")
                failure = RemoteBrowseFailure(context.getString(R.string.remote_file_save_failed), null)
            } else {
                published = true
                return RemoteBrowseSuccess("Downloads/$name")
            }
        }
    } catch (e: CancellationException) {
        if (!published) ApiResponseHelpers.deletePendingMediaEntry(resolver, uri)
        throw e
    } catch (e: Exception) {
        ApiResponseHelpers.reportBrowseIssue("remote_browse_save_failed")
        failure = RemoteBrowseFailure(context.getString(R.string.remote_file_save_failed), null)
    } catch (e: Throwable) {
        if (!published) ApiResponseHelpers.deletePendingMediaEntry(resolver, uri)
        throw e
    }
    // The pending entry is removed on every failed save.
    if (!published) ApiResponseHelpers.deletePendingMediaEntry(resolver, uri)
    return failure
}

internal suspend fun BrowseViewModel.openFolder(
    folderId: String,
    folderName: String,
    restoreFromSaved: Boolean,
    onApproachingEnd: () -> Unit,
) {
    if (autoRefresh && currentPath == folderId) {
        // Same folder already open: relist only while the PRO-upsell state is showing.
        if (!restoreFromSaved && listingState.value == NeedsPro) {
            // A relist cancels pending work first, and through finalizeListing a failed device
            // search is reported at once.
            cancelPending()
            launchBrowse(emptyList(), null, isUser = true, finalizeListing())
        }
        return
    }
    // Switching folders cancels the earlier job and pending work before currentPath changes, then
    // searches for devices of the new folder.
    pendingJob?.cancel()
    cancelPending()
    autoRefresh = true
    currentPath = folderId
    launchBrowse(emptyList(), null, isUser = true, openSelectedItemState(restoreFromSaved, onApproachingEnd))
}

/** Lists the devices again for the folder already open, reporting a failure at once. */
private fun BrowseViewModel.finalizeListing(): suspend (AuthSessionSnapshot) -> Unit = { snapshot ->
    pollDevices(snapshot, true)
}

/**
 * Looks for a device serving the newly opened folder; a restored screen reports no failure at
 * once. onApproachingEnd runs once the search is done.
 */
private fun BrowseViewModel.openSelectedItemState(
    restoreFromSaved: Boolean,
    onApproachingEnd: () -> Unit,
): suspend (AuthSessionSnapshot) -> Unit = { snapshot ->
    pollDevices(snapshot, !restoreFromSaved)
    onApproachingEnd()
}

/**
 * Browsing the folders of the user's other devices through the relay: a browse request goes to
 * the target device, whose answer (a listing or a file) is polled from the relay.
 */
@Singleton
class RemoteBrowseRepository @Inject constructor(
    val api: PritaBexApi,
    val tokenStore: SessionStore,
    val context: Context,
) {
    companion object {
        /**
         * An expected hash must be exactly 64 hex characters, the length of a SHA-256 digest
         * written in hex.
         */
        val SHA256_HEX_PATTERN = Regex("^[0-9a-fA-F]{64}$")
        private const val DEFAULT_WAIT_MS = 20_000L
        /**
         * With the 20 s default wait and 500 ms between polls, runRequest makes at most about 41
         * status requests when each returns at once.
         */
        private const val POLL_INTERVAL_MS = 500L
    }

    /** Throws when [session] is no longer the signed-in session. */
    fun requireValidSession(session: AuthSessionSnapshot, encrypted: Boolean) {
        // Callers check right after each network reply, so a reply that arrives after the
        // signed-in session changed is not used.
        if (!tokenStore.isCurrent(session)) throw SessionMismatchException()
    }

    /**
     * Runs action through tokenStore.runIfAuthLocked with the snapshot; saveToDownloads uses it
     * for the MediaStore insert and the publish.
     */
    fun <T> withValidSession(session: AuthSessionSnapshot, action: () -> T): T =
        tokenStore.runIfAuthLocked(session, action)

    fun <T> runForSession(session: AuthSessionSnapshot, action: () -> T): T =
        tokenStore.runIfAuth(session, action)

    /** One reply of a browse file download, with the headers a resumed download needs. */
    suspend fun openDownload(requestId: String, session: AuthSessionSnapshot, range: String?, ifRange: String?): ObservedInputStream =
        ChunkRequestFunction(this, requestId, session)(range, ifRange)

    /** True when the plan of this account does not include Remote Files. */
    suspend fun exploreNeedsPro(): Boolean {
        val response = api.getMeQuota()
        val body = response.body()
        // A failed or empty reply closes the error body and throws an IOException carrying the
        // HTTP code, for example quota_unavailable_503.
        if (!response.isSuccessful || body == null) {
            response.errorBody()?.close()
            throw IOException("quota_unavailable_${response.code()}")
        }
        // Any plan value other than exactly "pro" means Remote Files needs an upgrade.
        return body.plan != "pro"
    }

    /** The devices that can be browsed in the user's first folder. */
    suspend fun browseAccessibleFolders(session: AuthSessionSnapshot): RemoteBrowseResult<List<RemoteDeviceInfo>> =
        try {
            // A missing folder is reported with reason code folder_not_found, and the devices
            // endpoint is not called.
            val folderId = firstFolderId(session)
            if (folderId == null) {
                RemoteBrowseFailure("No folder is set up for this account yet", "folder_not_found")
            } else {
                val response = api.getRemoteDevices(folderId, session)
                requireValidSession(session, false)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // Revoked devices are left out of the result.
                    RemoteBrowseSuccess(body.devices.filter { !it.isRevoked })
                } else {
                    // The error body is read once, and that string feeds both the message and the
                    // reason code.
                    val errorBody = response.errorBody()?.string()
                    RemoteBrowseFailure(ApiResponseHelpers.deviceListErrorMessage(response.code(), errorBody), ApiResponseHelpers.extractReasonCode(errorBody))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponseHelpers.reportBrowseIssue("remote_browse_devices_failed")
            RemoteBrowseFailure(e.message ?: "Could not load devices", null)
        }

    /**
     * Returns the first folder's id; a non-success reply closes its error body and returns null,
     * the same as an empty list, so callers report both as folder_not_found.
     */
    internal suspend fun firstFolderId(session: AuthSessionSnapshot): String? {
        val response = api.getFolders()
        // The session is checked before the reply is read; a mismatch throws rather than returning
        // null.
        requireValidSession(session, false)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return null
        }
        return response.body()?.firstOrNull()?.folderId
    }

    /** Lists [path] of the device's copy of the user's first folder. */
    suspend fun browse(
        device: RemoteDeviceInfo,
        path: String,
        session: AuthSessionSnapshot,
    ): RemoteBrowseResult<List<BrowseEntry>> {
        // Errors while loading folders become a failure result with their message; a null id
        // becomes folder_not_found.
        val folderId = try {
            firstFolderId(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return RemoteBrowseFailure(e.message ?: "Could not load folders", null)
        } ?: return RemoteBrowseFailure("No folder is set up for this account yet", "folder_not_found")
        return listFolderEntries(device, folderId, path, session, DEFAULT_WAIT_MS)
    }

    /** Lists [path] of [folderId] on [device], waiting at most [waitMs] for the device to answer. */
    suspend fun listFolderEntries(
        device: RemoteDeviceInfo?,
        folderId: String?,
        path: String?,
        session: AuthSessionSnapshot?,
        waitMs: Long,
    ): RemoteBrowseResult<List<BrowseEntry>> {
        // A null device, folder or session fails at once; a null path is sent as an empty string.
        if (device == null || folderId == null || session == null) {
            return RemoteBrowseFailure("Nothing to browse", null)
        }
        // A completed status is converted into entries by toBrowseResult; a failure passes through
        // unchanged.
        return when (val result = runRequest(device.deviceId, folderId, path.orEmpty(), "list", session, waitMs)) {
            is RemoteBrowseSuccess -> ApiResponseHelpers.toBrowseResult(result.value)
            is RemoteBrowseFailure -> result
        }
    }

    /** Sends one browse request and polls the relay until the device answered or [waitMs] passed. */
    private suspend fun runRequest(
        deviceId: String,
        folderId: String,
        path: String,
        kind: String,
        session: AuthSessionSnapshot,
        waitMs: Long,
    ): RemoteBrowseResult<BrowseStatus> =
        try {
            val created = api.createBrowseRequest(deviceId, BrowseRequestBody(folderId, path, kind), session)
            requireValidSession(session, false)
            val request = created.body()
            if (!created.isSuccessful || request == null) {
                failureOf(created.code(), created.errorBody()?.string())
            } else {
                // waitMs is raised to at least 500 ms: with waitMs 0 the status is polled at once,
                // then once more about 500 ms later before timing out.
                val deadline = System.currentTimeMillis() + waitMs.coerceAtLeast(POLL_INTERVAL_MS)
                var outcome: RemoteBrowseResult<BrowseStatus>? = null
                while (outcome == null) {
                    val response = api.getBrowseStatus(request.requestId, session)
                    requireValidSession(session, false)
                    val status = response.body()
                    // Checked in this order: HTTP failure, completed and ok, failed or expired or
                    // any error text, then the deadline. A status that arrives on the last poll is
                    // therefore still used.
                    outcome = when {
                        !response.isSuccessful || status == null -> failureOf(response.code(), response.errorBody()?.string())
                        status.status == "completed" && status.ok -> RemoteBrowseSuccess(status)
                        status.status == "failed" || status.status == "expired" || status.error != null ->
                            RemoteBrowseFailure(status.error ?: "The device could not answer", status.reasonCode)
                        System.currentTimeMillis() >= deadline ->
                            RemoteBrowseFailure("The device did not answer in time", "device_timeout")
                        else -> null
                    }
                    // Sleeps only while the request is still open; the delay can be cancelled.
                    if (outcome == null) delay(POLL_INTERVAL_MS)
                }
                outcome
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other exceptions from the create or poll calls end here as a failure with the
            // exception's message.
            ApiResponseHelpers.reportBrowseIssue("remote_browse_request_failed")
            RemoteBrowseFailure(e.message ?: "Could not reach the device", null)
        }

    /**
     * Turns an HTTP error code and body into a failure with browseErrorMessage text and the body's
     * reason code.
     */
    private fun failureOf(code: Int, errorBody: String?): RemoteBrowseFailure =
        RemoteBrowseFailure(ApiResponseHelpers.browseErrorMessage(code, errorBody), ApiResponseHelpers.extractReasonCode(errorBody))

    /**
     * Fetches one file of the device's folder into the cache, checking its size and SHA-256.
     * [outputPath] is the folder the file is read from; [tracker] gets the bytes written so far.
     */
    suspend fun downloadFile(
        targetDeviceId: String,
        targetPath: String,
        targetName: String,
        totalBytes: Long?,
        tracker: (Long) -> Any?,
        targetPin: AuthSessionSnapshot,
        outputPath: String,
    ): RemoteBrowseResult<File> {
        // outputPath goes to runRequest as the folder id, with kind "file"; any failure of the
        // request is returned as is.
        val status = when (val result = runRequest(targetDeviceId, outputPath, targetPath, "file", targetPin, DEFAULT_WAIT_MS)) {
            is RemoteBrowseSuccess -> result.value
            is RemoteBrowseFailure -> return result
        }
        // The relay's size takes precedence, and the caller's totalBytes is only a fallback. A
        // missing size or hash, or a hash that is not 64 hex digits, stops before anything is
        // downloaded.
        val size = status.fileSizeBytes ?: totalBytes
        val expectedSha256 = status.fileSha256?.trim()
        if (size == null || expectedSha256 == null || !SHA256_HEX_PATTERN.matches(expectedSha256)) {
            return RemoteBrowseFailure("The relay did not provide file integrity metadata", null)
        }
        // Files land in a remote_browse subfolder of the app cache; mkdirs leaves an existing
        // folder alone.
        val directory = File(context.cacheDir, "remote_browse").apply { mkdirs() }
        val safeName = ApiResponseHelpers.safeFileName(targetName)
            ?: return RemoteBrowseFailure("Downloaded file name is invalid", null)
        var target: File? = null
        var done = false
        try {
            return withContext(Dispatchers.IO) {
                // createTempFile puts a unique part between remote- and the name, so two downloads
                // of the same name do not collide; target lets finally delete the file.
                val file = File.createTempFile("remote-", "-$safeName", directory)
                target = file
                // Both range arguments are null, so the whole file is requested from its first
                // byte.
                val response = api.downloadBrowseFile(status.requestId, null, null, targetPin)
                requireValidSession(targetPin, false)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    return@withContext failureOf(response.code(), response.errorBody()?.string())
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(81920)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // The size is checked before the bytes are written. With size 100000,
                            // a second 81920-byte read makes written 163840, and the download
                            // fails before that buffer reaches the file.
                            if (written > size) {
                                ApiResponseHelpers.reportBrowseIssue("remote_browse_download_size_exceeded")
                                return@withContext RemoteBrowseFailure("The downloaded remote file exceeded its declared size", null)
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // tracker receives the running total, not the size of this buffer.
                            tracker(written)
                        }
                    }
                }
                // The digest is written as lowercase hex and compared without case, so an
                // uppercase expected hash still matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // A short download fails here even if its hash matched, because written must equal
                // size exactly.
                if (written != size || !actual.equals(expectedSha256, ignoreCase = true)) {
                    return@withContext RemoteBrowseFailure("The downloaded remote file failed its integrity check", null)
                }
                // A final session check keeps a file that finished after a session change from
                // being returned.
                requireValidSession(targetPin, false)
                // done is set only on the success path, so finally deletes the temp file on every
                // failure return, exception or cancellation.
                done = true
                RemoteBrowseSuccess(file)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponseHelpers.reportBrowseIssue("remote_browse_download_failed")
            return RemoteBrowseFailure(e.message ?: "Download failed", null)
        } finally {
            if (!done) deletePartialFile(target)
        }
    }

    fun deletePartialFile(file: File?) {
        // A null or already missing file is ignored, and a failed delete is not reported.
        if (file != null && file.exists()) file.delete()
    }

    /** Copies a downloaded file into Downloads; the value is the path shown to the user. */
    suspend fun saveDownloadedFile(
        temporaryFile: File,
        sourceName: String,
        targetPin: AuthSessionSnapshot,
        allowOverwrite: Boolean,
    ): RemoteBrowseResult<String> = saveToDownloads(targetPin, sourceName, false, temporaryFile)
}
