package com.pritabex.app.data.repository

import com.pritabex.app.data.repository.ApiResponseHelpers.reportBrowseFailure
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

/** Copies a downloaded temp file into Downloads, re-checking the session while it writes. */
@SuppressLint("NewApi")
private suspend fun RemoteBrowseRepository.saveToDownloads(
    session: AuthSessionSnapshot,
    displayName: String,
    encrypted: Boolean,
    source: File,
): Any {
    // The session is re-checked before the entry is created, before each buffer is copied, and
    // before the entry is made visible.
    val resolver = context.contentResolver
    var uri: Uri? = null
    var published = false
    var failure: Any
    try {
        // If the name is rejected, the method returns before any MediaStore row exists, so there
        // is nothing to delete.
        val name = rejectHeaderValue(displayName)
            ?: return ErrorInfo("Downloaded file name is invalid", null)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, remoteMimeType(name))
            // IS_PENDING=1 keeps the entry hidden from other apps until it is cleared after a full
            // copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val target: Uri = withValidSession(session) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } ?: run {
            reportBrowseFailure("remote_browse_save_failed")
            return ErrorInfo("Could not create the download entry", null)
        }
        // The URI is recorded so every later failure path can delete the half-written row.
        uri = target
        val copied = resolver.openOutputStream(target)?.use { output ->
            FileInputStream(source).use { input ->
                val buffer = ByteArray(81920)
                while (true) {
                    // Cancellation and session validity are checked for each 81920-byte buffer, so
                    // a copy stops within one buffer of either changing.
                    currentCoroutineContext().ensureActive()
                    requireValidSession(session, encrypted)
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) output.write(buffer, 0, read)
                }
            }
        }
        if (copied == null) {
            reportBrowseFailure("remote_browse_save_failed")
            failure = ErrorInfo("Could not open the download for writing", null)
        } else {
            // The checks run once more after the last write, so a session lost during the final
            // chunk still blocks publishing.
            currentCoroutineContext().ensureActive()
            requireValidSession(session, encrypted)
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            val updated = withValidSession(session) { resolver.update(target, values, null, null) }
            // Exactly one row must change; any other count leaves the entry pending and it is
            // deleted below.
            if (updated != 1) {
                reportBrowseFailure("remote_browse_save_failed")
                failure = ErrorInfo(context.getString(R.string.remote_file_save_failed), null)
            } else {
                published = true
                return DataOutcome("Downloads/$name")
            }
        }
    } catch (e: CancellationException) {
        // java.util.concurrent.CancellationException is an Exception subclass, so it must be
        // caught first to be rethrown rather than turned into ErrorInfo.
        if (!published) deletePendingMedia(resolver, uri)
        throw e
    } catch (e: Exception) {
        reportBrowseFailure("remote_browse_save_failed")
        failure = ErrorInfo(context.getString(R.string.remote_file_save_failed), null)
    } catch (e: Throwable) {
        if (!published) deletePendingMedia(resolver, uri)
        throw e
    }
    // The pending entry is removed on every failed save.
    if (!published) deletePendingMedia(resolver, uri)
    return failure
}

internal suspend fun BrowseViewModel.openFolder(
    folderId: String,
    folderName: String,
    restoreFromSaved: Boolean,
    onApproachingEnd: () -> Unit,
) {
    // A folder that is already open is relisted only when it shows NeedsPro and is not being
    // restored; otherwise nothing happens.
    if (autoRefresh && currentPath == folderId) {
        // Same folder already open: relist only while the PRO-upsell state is showing.
        if (!restoreFromSaved && listingState.value is BrowseListingState.NeedsPro) {
            driver.reset()
            launchBrowse(emptyList(), null, isRefresh = true, finalizeListing())
        }
        return
    }
    // Earlier work is cancelled before currentPath changes.
    pendingJob?.cancel()
    cancelPending()
    autoRefresh = true
    currentPath = folderId
    launchBrowse(emptyList(), null, isRefresh = true, openSelectedItemState(restoreFromSaved, onApproachingEnd))
}
