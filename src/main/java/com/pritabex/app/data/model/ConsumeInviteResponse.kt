package com.pritabex.app.data.model

/**
 * "pending_approval" carries the join request to poll; otherwise the joined device, its folder and
 * the wrapped folder key.
 */
data class ConsumeInviteResponse(
    val status: String? = null,
    val joinRequestId: String? = null,
    val pollToken: String? = null,
    val folderId: String? = null,
    val device: DeviceTokenInfo? = null,
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null,
    val membershipStatus: String? = null,
    val inviteId: String? = null,
    val scope: String? = null,
)
