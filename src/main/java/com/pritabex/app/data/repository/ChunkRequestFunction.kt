/*
 * Wraps one browse-file download for a fixed account token and range into an ObservedInputStream
 * that carries the status code, ETag, Content-Range and body stream.
 */
package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot

class ChunkRequestFunction(
    val repository: RemoteBrowseRepository,
    val accountToken: String,
    val range: AuthSessionSnapshot
) {
    suspend operator fun invoke(folderId: String?, fileId: String?): ObservedInputStream {
        val response = repository.api.downloadBrowseFile(accountToken, folderId, fileId, range)
        // The error body is closed at once. On an unsuccessful response body() is null, so the
        // returned stream has no body.
        response.errorBody()?.close()
        val body = response.body()
        // Closing the stream runs onClose, which closes the response body.
        return ObservedInputStream(
            statusCode = response.code(),
            etag = response.headers()["ETag"],
            contentRange = response.headers()["Content-Range"],
            body = body?.byteStream(),
            onClose = { body?.close() }
        )
    }
}
