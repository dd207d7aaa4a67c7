/*
 * Copies a stream into a file while hashing it with SHA-256. It returns the hex digest with the
 * byte count, or null when the opener gives no stream.
 */
package com.pritabex.app.data.repository

import java.io.File
import java.security.MessageDigest

object StreamDigestCopier {
    fun copyWithSha256(open: StreamOpener, target: File): Pair<String, Long>? {
        val digest = MessageDigest.getInstance("SHA-256")
        val input = open() as java.io.InputStream? ?: return null
        var total = 0L
        input.use { source ->
            target.outputStream().buffered().use { sink ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = source.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                    sink.write(buffer, 0, n)
                    total += n
                }
            }
        }
        // Each byte becomes two lowercase hex digits, so the digest string is 64 characters long.
        return digest.digest().joinToString("") { "%02x".format(it) } to total
    }
}
