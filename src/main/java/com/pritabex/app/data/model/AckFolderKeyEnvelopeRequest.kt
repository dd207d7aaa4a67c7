/*
 * Request body that pairs a folder ID with a key version and envelope fingerprint.
 */
package com.pritabex.app.data.model

data class AckFolderKeyEnvelopeRequest(
    val folderId: String,
    val keyVersion: Int,
    val envelopeFingerprint: String,
)
