/*
 * Pairs a content size in bytes with its content hash.
 */
package com.pritabex.app.data.repository

data class MeasuredContent(
    val sizeBytes: Long,
    val contentHash: String
)
