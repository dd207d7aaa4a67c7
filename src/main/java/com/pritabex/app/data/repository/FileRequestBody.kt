/*
 * Streams a file from disk as an octet-stream request body whose declared length is the file size.
 * writeTo copies it chunk by chunk, polling the cancel callback before each read and throwing
 * StorageIoException when it returns true.
 */
package com.pritabex.app.data.repository

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** OkHttp request body that streams file bytes from disk instead of staging a copy in memory. */
class FileRequestBody(
    private val file: File,
    private val shouldCancel: () -> Boolean,
    private val onProgress: (sentBytes: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var sent = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                if (shouldCancel()) throw StorageIoException("Transfer interrupted")
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                // Progress is cumulative: a 10,000-byte file read in two chunks reports (8192,
                // 10000), then (10000, 10000).
                onProgress(sent, total)
            }
        }
    }
}
