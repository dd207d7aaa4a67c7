/*
 * Holds an owner's share-link URL with an optional file name and plain size.
 */
package com.pritabex.app.data.repository

data class ShareLinkOwnerContent(
    val url: String,
    val originalFileName: String?,
    val plainSizeBytes: Long?,
)
