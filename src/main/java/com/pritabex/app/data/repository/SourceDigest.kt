package com.pritabex.app.data.repository

/** Size and SHA-256 (hex) of a selected file, read in one pass. */
internal data class SourceDigest(val sizeBytes: Long, val contentHash: String)
