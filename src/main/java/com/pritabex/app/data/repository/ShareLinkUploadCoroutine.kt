/*
 * Runs one encrypted share-link upload for a picked file and returns the created link as a Result.
 * The file is hashed and checked against the relay's size limit. A stored upload intent with the
 * same details is resumed, or a new one is written along with its encryption key. The file is
 * encrypted into a temporary file, and the flow reuses a link the relay already holds or else
 * begins or resumes a chunked upload, sends the chunks and finalizes. On success the local
 * manifest, the intent and the key are updated; on failure an error is recorded on the intent; in
 * all cases the temporary file is deleted and the key bytes are zeroed.
 */
package com.pritabex.app.data.repository

import android.net.Uri
import com.pritabex.app.data.db.ShareLinkUploadIntent
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import com.pritabex.app.data.model.ShareLinkUploadBeginRequest
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import com.pritabex.app.data.model.ShareLinkUploadLimitsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ShareLinkRepository.runShareLinkUpload(
        scope: CoroutineScope,
        session: DeviceIdentity,
        fileName: String,
        expiryHours: Int,
        downloadLimit: Int?,
        fileUri: Uri,
        progress: (Long) -> Unit
    ): Result<CreatedShareLink> {
        // The first element is used as the encryption key and the second as the nonce prefix; it
        // is declared outside the try so the finally block can zero both arrays.
        var keyPair: Pair<ByteArray, ByteArray>? = null
        var uploadFile: File? = null
        // Set only once an operation id exists, so failures before that point leave no error on
        // any intent.
        var recordedOperationId: String? = null
        try {
            // The session check is repeated before each stage, so a change of signed-in identity
            // part way through ends the run through the catch path instead of writing under the
            // wrong account.
            requireSession(session)
            val safeName = sanitizeFileName(fileName)
                ?: throw ShareLinkException("Choose a file with a valid name")
            // 8760 is 24 × 365, so expiries from one hour up to one year are accepted.
            require(expiryHours in 1..8760) { "Expiry must be between 1 hour and 1 year" }
            require(downloadLimit == null || downloadLimit > 0) { "Download limit must be positive" }

            val ownerAccountId = session.accountId
            val uploadLimitResponse: ShareLinkUploadLimitsResponse =
                retryWithBackoff("read this relay's share-link upload limit") { client ->
                    client.getShareLinkUploadLimits(session)
                }
            val maximumUploadBytes = uploadLimitResponse.maxUploadBytes
            if (maximumUploadBytes <= 0) {
                throw ShareLinkException("The relay returned an invalid share-link upload limit")
            }
            // The relay's limit applies to the encrypted upload, so it is turned into the largest
            // plaintext size that still fits after encryption.
            val maximumPlaintextBytes = TbslCodec.plaintextLengthFor(maximumUploadBytes)
            val resolver = context.contentResolver

            requireSession(session)
            // The plaintext size and hash computed here serve three purposes: they key the resume
            // lookup, they are passed to the encryptor as the expected hash, and they are stored
            // in the manifest.
            val digest = computeFileDigest(session, resolver, fileUri)
            if (digest.sizeBytes <= 0L) {
                throw ShareLinkException("Empty files cannot be shared as a link")
            }
            if (digest.sizeBytes > maximumPlaintextBytes) {
                throw ShareLinkException(
                    "This file is larger than this relay accepts for an encrypted share link " +
                        "($maximumPlaintextBytes bytes maximum)"
                )
            }
            // This re-reads the file length through a descriptor. The result is null when the
            // identity no longer matches, when no descriptor opens, or when the length is unknown
            // (negative), and in those cases the size comparison below is skipped.
            val currentSizeBytes: Long? = tokenStore.runIfIdentity(session) {
                withLocalFileReadCapacity {
                    resolver.openAssetFileDescriptor(fileUri, "r")?.use { descriptor ->
                        descriptor.length.takeIf { it >= 0 }
                    }
                }
            }
            if (currentSizeBytes != null && currentSizeBytes != digest.sizeBytes) {
                throw ShareLinkException("The selected file changed before it was sent")
            }

            requireSession(session)
            // Every upload setting is part of the match, so changing only the expiry or the
            // download limit starts a fresh operation instead of resuming.
            val activeIntent = uploadIntentDao.findActive(
                ownerAccountId = ownerAccountId,
                sha256 = digest.contentHash,
                fileName = safeName,
                sizeBytes = digest.sizeBytes,
                expiresInHours = expiryHours,
                downloadLimit = downloadLimit,
                passwordHash = null
            )
            requireSession(session)
            // A new id is a random UUID with its dashes removed, which gives 32 hex characters.
            val operationId = activeIntent?.operationId ?: UUID.randomUUID().toString().replace("-", "")
            recordedOperationId = operationId

            // A resumed upload must still have the key it was encrypted with.
            if (activeIntent != null && !e2eKeyStore.hasOperation(operationId)) {
                throw ShareLinkException(
                    "A previous upload may have created a legacy link. Review and revoke it before retrying this file."
                )
            }

            val now = Instant.now().toString()
            if (activeIntent == null) {
                val intent = ShareLinkUploadIntent(
                    operationId = operationId,
                    ownerAccountId = ownerAccountId,
                    contentHash = digest.contentHash,
                    fileName = safeName,
                    sizeBytes = digest.sizeBytes,
                    expiresInHours = expiryHours,
                    maxDownloads = downloadLimit,
                    recipientEmail = null,
                    uploadId = null,
                    chunkSizeBytes = null,
                    totalChunks = null,
                    status = "created",
                    createdAtUtc = now,
                    updatedAtUtc = now,
                    lastError = null
                )
                // The key is created before the intent row is written, so a stored intent always
                // has a key. This keeps the resume check above from failing on an intent that was
                // half written.
                runInSequence(
                    {
                        requireSession(session)
                        keyPair = e2eKeyStore.getOrCreateEncryptionKey(operationId)
                    },
                    {
                        requireSession(session)
                        uploadIntentDao.upsert(intent)
                    }
                )
            } else {
                // A resumed intent has already passed the hasOperation check, so this returns the
                // key stored for it and the ciphertext stays consistent with what was uploaded
                // before.
                keyPair = e2eKeyStore.getOrCreateEncryptionKey(operationId)
            }

            // The ciphertext goes to a cache temp file that is deleted in the finally block
            // whatever the outcome.
            val createdFile = File.createTempFile("share-link-e2e-", ".tbsl", context.cacheDir)
            uploadFile = createdFile
            // This throws CancellationException if the caller's scope is cancelled, and the first
            // catch rethrows it before the costly encryption starts.
            scope.coroutineContext.ensureActive()
            requireSession(session)
            val encryptedPayload = TbslCodec.encryptFileForUpload(
                resolver = resolver,
                source = fileUri,
                target = createdFile,
                fileName = safeName,
                sourceLength = digest.sizeBytes,
                expectedPlainHash = digest.contentHash,
                key = keyPair!!.first,
                noncePrefix = keyPair!!.second
            )
            val uploadSize = encryptedPayload.wireSizeBytes
            val uploadHash = encryptedPayload.wireHash
            val fragment = encryptedPayload.fragment
            requireSession(session)

            // This looks up a link the relay may already have created for this operation id and
            // ciphertext hash. If it finds one, nothing is uploaded again and that link is
            // recorded and returned.
            val existingLink = fetchExistingLink(
                session = session,
                operationId = operationId,
                uploadSha = uploadHash,
                fragment = fragment,
                fileName = safeName,
                plaintextSize = digest.sizeBytes
            )
            if (existingLink != null) {
                tokenStore.runIfIdentity(session) {
                    manifestDao.upsertEvent(
                        ShareLinkEntity(
                            id = existingLink.id,
                            accountId = ownerAccountId,
                            token = existingLink.token,
                            fileName = safeName,
                            sizeBytes = digest.sizeBytes,
                            sha256 = digest.contentHash,
                            url = existingLink.url,
                            expiryDate = null,
                            downloadLimit = null,
                            downloadsUsed = null,
                            isActive = true,
                            deletedAt = null,
                            createdAt = Instant.now().toString(),
                            updatedAt = Instant.now().toString()
                        )
                    )
                }
                // On this early return the cleanup matches the normal path: the intent is deleted
                // so it cannot be resumed again, and the key is removed.
                requireSession(session)
                uploadIntentDao.delete(operationId, ownerAccountId)
                e2eKeyStore.removeEncryptionKey(operationId)
                return Result.success(existingLink)
            }

            // Stored begin details are reused only when all three are present and positive. An
            // intent still in the "created" state has them null, so the upload is begun again on
            // the relay with retries.
            val beginResponse: ShareLinkUploadBeginResponse = activeIntent?.let { intent ->
                val uploadId = intent.uploadId
                val chunkSize = intent.chunkSizeBytes
                val declaredChunkCount = intent.totalChunks
                if (uploadId != null && chunkSize != null && declaredChunkCount != null &&
                    chunkSize > 0L && declaredChunkCount > 0
                ) {
                    ShareLinkUploadBeginResponse(
                        uploadId = uploadId,
                        chunkSizeBytes = chunkSize,
                        totalChunks = declaredChunkCount
                    )
                } else {
                    null
                }
            } ?: retryWithBackoff("start link upload") { client ->
                client.beginShareLinkUpload(
                    ShareLinkUploadBeginRequest(
                    ciphertextFormat = "encrypted-file",
                    ciphertextSizeBytes = uploadSize,
                    expiresInHours = expiryHours,
                    maxDownloads = downloadLimit,
                    passwordHash = null,
                    uploadSha256 = uploadHash,
                    operationId = operationId,
                    version = 1
                    ), session
                )
            }
            val chunkSize = beginResponse.chunkSizeBytes
            // The chunk count is a ceiling division. For example, uploadSize 10,000,001 and
            // chunkSize 4,000,000 give (10,000,001 + 3,999,999) / 4,000,000 = 3. A sum that
            // overflows to a negative value also fails the range check that follows.
            val totalChunks = if (uploadSize <= 0 || chunkSize <= 0) {
                throw ShareLinkException("The relay returned an invalid chunk size")
            } else {
                val count = (uploadSize + chunkSize - 1L) / chunkSize
                if (count !in 1L..Int.MAX_VALUE.toLong()) {
                    throw ShareLinkException("The relay returned an invalid chunk size")
                }
                // Chunk sizes above Int.MAX_VALUE are rejected even when the count is valid.
                if (chunkSize > Int.MAX_VALUE.toLong()) {
                    throw ShareLinkException("The relay returned an unsupported chunk size")
                }
                // The relay's declared count must equal the computed one. Otherwise the chunking
                // the relay expects differs from what sendChunks would send.
                if (beginResponse.totalChunks != count.toInt()) {
                    throw ShareLinkException("The relay returned an invalid chunk count")
                }
                count.toInt()
            }
            requireSession(session)
            // Storing the upload id, chunk size and count lets a later run take the reuse branch
            // above and skip the begin call.
            uploadIntentDao.markUploading(
                operationId = operationId,
                ownerAccountId = ownerAccountId,
                uploadId = beginResponse.uploadId,
                chunkSizeBytes = chunkSize,
                totalChunks = totalChunks,
                updatedAt = Instant.now().toString()
            )

            requireSession(session)
            // The stream over the temp file is closed by use once every chunk has been sent or
            // sending throws.
            FileInputStream(createdFile).use { stream ->
                sendChunks(
                    session = session,
                    input = stream,
                    uploadId = beginResponse.uploadId,
                    chunkSize = chunkSize,
                    totalChunks = totalChunks,
                    uploadSize = uploadSize,
                    uploadSha = uploadHash,
                    progress = progress
                )
            }

            // The ciphertext hash and fragment passed here belong to the same encryption as the
            // uploaded chunks.
            val created = finalizeUpload(
                session = session,
                uploadId = beginResponse.uploadId,
                uploadFile = createdFile,
                chunkSize = chunkSize,
                totalChunks = totalChunks,
                uploadSize = uploadSize,
                uploadSha = uploadHash,
                fragment = fragment,
                fileName = safeName,
                plaintextSize = digest.sizeBytes,
                progress = progress
            )
            tokenStore.runIfIdentity(session) {
                manifestDao.upsertEvent(
                    ShareLinkEntity(
                        id = created.id,
                        accountId = ownerAccountId,
                        token = created.token,
                        fileName = safeName,
                        sizeBytes = digest.sizeBytes,
                        sha256 = digest.contentHash,
                        url = created.url,
                        expiryDate = null,
                        downloadLimit = null,
                        downloadsUsed = null,
                        isActive = true,
                        deletedAt = null,
                        createdAt = Instant.now().toString(),
                        updatedAt = Instant.now().toString()
                    )
                )
            }
            requireSession(session)
            // The intent and the key are removed before syncOwnerCopy runs, so the upload is
            // treated as finished locally before that last step.
            uploadIntentDao.delete(operationId, ownerAccountId)
            e2eKeyStore.removeEncryptionKey(operationId)
            syncOwnerCopy(session, created, safeName, digest.sizeBytes)
            return Result.success(created)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Errors that happen before an operation id exists, such as a bad name or an oversized
            // file, are returned without touching the intent table.
            val failedOperationId = recordedOperationId
            if (failedOperationId != null) {
                try {
                    requireSession(session)
                    uploadIntentDao.recordError(
                        operationId = failedOperationId,
                        ownerAccountId = session.accountId,
                        errorCode = "upload_failed",
                        updatedAt = Instant.now().toString()
                    )
                } catch (recordCancellation: CancellationException) {
                    throw recordCancellation
                } catch (recordFailure: Exception) {
                    // The session is no longer current, so no error is recorded on the intent.
                    exception.addSuppressed(recordFailure)
                }
            }
            // Failures are returned as a Result, not thrown, and any problem with recording the
            // error is attached to the original exception as a suppressed one.
            return Result.failure(exception)
        } finally {
            // The temp file exists only if creation succeeded, and the boolean result of delete is
            // ignored.
            uploadFile?.delete()
            // Wipe the key material whatever the outcome.
            keyPair?.first?.fill(0)
            keyPair?.second?.fill(0)
        }
    }
