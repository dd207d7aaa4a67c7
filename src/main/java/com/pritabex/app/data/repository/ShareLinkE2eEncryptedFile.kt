/*
 * Holds an encrypted share-link file with its plain and wire sizes, hashes and fragment.
 */
package com.pritabex.app.data.repository

import java.io.File

data class ShareLinkE2eEncryptedFile(
    val file: File,
    val plainSizeBytes: Long,
    val wireSizeBytes: Long,
    val plainHash: String,
    val wireHash: String,
    val fragment: String,
)
