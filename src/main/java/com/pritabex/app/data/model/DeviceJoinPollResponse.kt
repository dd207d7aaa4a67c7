/*
 * Holds one polled state of a join request: only status and joinRequestId are required, and every
 * other field defaults to null.
 */
package com.pritabex.app.data.model

data class DeviceJoinPollResponse(
    val status: String,
    val joinRequestId: String,
    val folderId: String? = null,
    val device: DeviceTokenInfo? = null,
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null,
    val accountEmail: String? = null
)
