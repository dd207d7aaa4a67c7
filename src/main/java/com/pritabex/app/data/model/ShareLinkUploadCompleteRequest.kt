/*
 * Carries an optional content hash, null by default, when a share link upload completes.
 */
package com.pritabex.app.data.model

data class ShareLinkUploadCompleteRequest(
    val contentHash: String? = null,
)
