/*
 * Carries an invite's id and status, with nullable folder name, creator device name and expiry.
 */
package com.pritabex.app.data.model

data class InvitePreviewResponse(
    val inviteId: String,
    val status: String,
    val folderDisplayName: String?,
    val createdByDeviceName: String?,
    val expiresAtUtc: String?
)
