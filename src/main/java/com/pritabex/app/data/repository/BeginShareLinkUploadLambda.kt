/*
 * Sends one begin-share-link-upload request through the repository's API, using a fixed format and
 * version and the constructor values as they stand.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ShareLinkUploadBeginRequest
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import retrofit2.Response

class BeginShareLinkUploadLambda(
    private val client: ShareLinkRepository,
    private val session: DeviceIdentity,
    private val size: Long,
    private val chunkIndex: Int,
    private val batchIndex: Int?,
    private val fileRecordId: String?,
    private val operationId: String,
    private val contentHash: String
) {
    /**
     * verifySession is called with the same session before the request and again, through also,
     * after the response arrives and before it is returned.
     */
    suspend operator fun invoke(): Response<ShareLinkUploadBeginResponse> {
        client.verifySession(session)
        return client.api.beginShareLinkUpload(
            ShareLinkUploadBeginRequest(
                ciphertextFormat = "encrypted-file",
                ciphertextSizeBytes = size,
                expiresInHours = chunkIndex,
                maxDownloads = batchIndex,
                passwordHash = fileRecordId,
                operationId = operationId,
                uploadSha256 = contentHash,
                version = 1
            ),
            session
        ).also { client.verifySession(session) }
    }
}
