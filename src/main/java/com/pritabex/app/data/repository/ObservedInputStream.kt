package com.pritabex.app.data.repository

import java.io.Closeable
import java.io.InputStream

/**
 * Wraps a response stream with its status metadata and a close hook that always runs. The
 * resumable download reads the status, the ETag and the Content-Range of each reply from it.
 */
class ObservedInputStream(
    val statusCode: Int,
    val etag: String?,
    val contentRange: String?,
    val body: InputStream?,
    val onClose: () -> Unit,
) : Closeable {
    override fun close() {
        // onClose runs in finally, so it fires even when body is null or closing it throws.
        try {
            body?.close()
        } finally {
            onClose()
        }
    }
}
