/*
 * Record of a finished link: account, link id, file name, byte size and URL.
 */
package com.pritabex.app.data.repository

data class CompletedLink(
    val accountId: String,
    val linkId: String,
    val fileName: String,
    val sizeBytes: Long,
    val url: String
)
