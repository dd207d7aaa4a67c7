package com.pritabex.app.data.model

/**
 * Reply of an invite consume: either the joined device, or a pending join request with its poll
 * token when the join awaits approval ("pending_approval").
 */
data class ConsumeInviteResponse(
    val status: String,
    val inviteId: String? = null,
    val joinRequestId: String? = null,
    val pollToken: String? = null,
    val folderId: String? = null,
    val device: DeviceTokenInfo? = null,
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null,
    val membershipStatus: String? = null
)
