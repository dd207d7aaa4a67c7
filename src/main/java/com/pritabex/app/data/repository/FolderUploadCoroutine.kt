/*
 * Uploads one opened stream into a shared folder and returns an Uploaded or refused outcome.
 * streamUpload builds a FolderUploadCoroutine and runs its invoke inside a coroutine scope. invoke
 * fetches the folder's E2E policy and, when E2E is on, the folder key. It then copies the source
 * into a temp file while hashing it, encrypts that file if the upload entry asks for it, and sends
 * a multipart request. Every exit path zeroes the key and deletes both temp files.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.coroutineScope

import com.pritabex.app.data.model.FolderE2ePolicyResponse
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.clipboard3.FileEncryptor
import app.clipboard3.AuthSessionSnapshot

private class FolderUploadCoroutine(
    private val tempDir: File,
    private val repository: FolderKeyRepository,
    private val folderId: String,
    private val transferHandle: AuthSessionSnapshot,
    private val sourceProvider: StreamOpener,
    private val ownerId: String,
) {
    suspend fun CoroutineScope.invoke(): ReceiveCallback {
        // The encrypted file's name is derived from the plain one, so the finally block can delete
        // it even if it was never written.
        val plainTmp = File.createTempFile("folder-upload-", ".plain", tempDir)
        // Declared outside the try so the finally block can wipe whatever key was fetched.
        var folderKey: ByteArray? = null
        val encryptedTmp = File(tempDir, plainTmp.name + ".tbe1")
        try {
            val policy: FolderE2ePolicyResponse = try {
                val policyResponse = repository.api.getFolderE2ePolicy(folderId)
                if (!policyResponse.isSuccessful) {
                    // The error body is closed before returning. A 403 maps to NotAllowed; any
                    // other failure, e.g. 500, becomes Failed with code 500 and "policy_http".
                    policyResponse.errorBody()?.close()
                    return repository.failure(
                        if (policyResponse.code() == 403) FolderFailureReason.NotAllowed else FolderFailureReason.Failed,
                        policyResponse.code(),
                        "policy_http",
                    )
                }
                policyResponse.body()
                    ?: return repository.failure(FolderFailureReason.Failed, null, "policy_empty")
            } catch (error: CancellationException) {
                // Cancellation is rethrown unchanged; only IOException becomes the Network
                // outcome.
                throw error
            } catch (error: IOException) {
                return RefusedOutcome(FolderFailureReason.Network, null)
            }
            // Refused before any session check, key fetch or copy takes place.
            if (policy.e2eEnabled && !policy.allDevicesSupportE2e) {
                return repository.failure(FolderFailureReason.FolderE2eNotReady, null, "e2e_not_ready")
            }

            repository.tokenStore.requireAuth(transferHandle)
            if (policy.e2eEnabled) {
                val key = repository.fetchFolderKey(folderId, transferHandle)
                // No key means no copy or upload is attempted.
                if (key == null) {
                    return repository.failure(FolderFailureReason.FolderKeyMissing, null, "folder_key_missing")
                }
                folderKey = key
            }

            // A source that cannot be read is reported on its own, not as a network error.
            val copied = try {
                StreamDigestCopier.copyWithSha256(sourceProvider, plainTmp)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                null
            }
            // A null copy result only comes from an IOException while reading, reported as
            // "source_unreadable".
            val (sha256, bytesWritten) = copied
                ?: return repository.failure(FolderFailureReason.Failed, null, "source_unreadable")
            val entry = ManualTransferHelpers.buildUploadEntry(ownerId, sha256, bytesWritten, policy, folderId, folderKey)
            val fileToUpload = if (entry.encrypted) {
                // checkNotNull throws if the entry is marked encrypted but no key was fetched
                // because E2E was off.
                FileEncryptor.encryptFile(plainTmp, encryptedTmp, checkNotNull(folderKey), folderId, sha256)
                encryptedTmp
            } else {
                plainTmp
            }

            // Called a second time, after the copy and any encryption, right before the upload
            // request.
            repository.tokenStore.requireAuth(transferHandle)
            val part = MultipartBody.Part.createFormData(
                "file",
                entry.fileName,
                fileToUpload.asRequestBody("application/octet-stream".toMediaType()),
            )
            val relPart = entry.relativePath.toRequestBody("text/plain".toMediaType())
            val response = try {
                repository.api.uploadToFolder(part, relPart, entry.toUploadHeaders(), SharedFolderWriteScope(folderId), transferHandle)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                return RefusedOutcome(FolderFailureReason.Network, null)
            }
            // Closed whatever the status; on success errorBody is null and nothing happens.
            response.errorBody()?.close()
            // Success yields the entry's relative path. A 403 goes through repository.failure,
            // while a 413 becomes TooLarge directly, without it.
            return when {
                response.isSuccessful -> Uploaded(entry.relativePath)
                response.code() == 403 -> repository.failure(FolderFailureReason.NotAllowed, 403, "write_denied")
                response.code() == 413 -> RefusedOutcome(FolderFailureReason.TooLarge, 413)
                else -> repository.failure(FolderFailureReason.Failed, response.code(), "upload_http")
            }
        } finally {
            // Wipe the folder key from memory before removing the temporary files.
            folderKey?.fill(0)
            plainTmp.delete()
            encryptedTmp.delete()
        }
    }

}

/** Uploads the opened stream as [displayName] into [folderId]; the outcome is Uploaded or RefusedOutcome. */
suspend fun FolderKeyRepository.streamUpload(
    cacheDir: File,
    folderId: String,
    session: AuthSessionSnapshot,
    streamOpener: StreamOpener,
    displayName: String,
): ReceiveCallback = coroutineScope {
    // with makes the instance the receiver, so invoke runs with coroutineScope's scope as its
    // CoroutineScope receiver.
    with(FolderUploadCoroutine(cacheDir, this@streamUpload, folderId, session, streamOpener, displayName)) { invoke() }
}
