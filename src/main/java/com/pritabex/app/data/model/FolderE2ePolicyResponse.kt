/*
 * Holds one folder's end-to-end encryption policy; keyed content-hash support defaults to false.
 */
package com.pritabex.app.data.model

data class FolderE2ePolicyResponse(
    val folderId: String,
    val e2eEnabled: Boolean,
    val allDevicesSupportE2e: Boolean,
    val allDevicesSupportKeyedContentHash: Boolean = false
)
