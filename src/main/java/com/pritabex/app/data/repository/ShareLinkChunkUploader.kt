package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/** Uploads one share-link chunk with its SHA-256 hash, checking the session before and after. */
internal class ShareLinkChunkUploader(
    private val owner: ShareLinkRepository,
    private val session: ClipboardSessionIdentity,
    private val shareId: String,
    private val chunkIndex: Int,
    private val chunkData: ByteArray,
) {
    suspend fun upload(): Response<Map<String, Any>> {
        // The session is verified before the request and again after the response, before the
        // response is returned.
        owner.verifySession(session)
        val body = chunkData.toRequestBody("application/octet-stream".toMediaType())
        // SHA-256 of the uploaded chunk bytes.
        val hash = MessageDigest.getInstance("SHA-256").digest(chunkData).toHexString()
        return (owner.api.uploadShareLinkChunk(shareId, chunkIndex, body, hash, session)).also {
            owner.verifySession(session)
        }
    }
}
