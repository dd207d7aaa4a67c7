/*
 * Describes an invite for a folder, naming the creating device; expiry defaults to 60 minutes and
 * scope to "account".
 */
package com.pritabex.app.data.model

/**
 * The folder-key ciphertext and nonce are both nullable and stay null unless supplied.
 */
data class CreateAccountScopeInviteRequest(
    val folderId: String,
    val createdByDeviceId: String,
    val createdByDeviceName: String,
    val expiresInMinutes: Int = 60,
    val scope: String = "account",
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null
)
