/*
 * Request body for consuming a contact invite: the invite fields are optional, the joining
 * device's id, name and public key are required, and the platform and expected scope default to
 * "android" and "contact".
 */
package com.pritabex.app.data.api.dto

data class ConsumeContactInviteRequestDto(
    val inviteId: String? = null,
    val inviteSecret: String? = null,
    val code: String? = null,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val joiningPlatform: String = "android",
    val joiningPublicKey: String,
    val joiningUserId: String? = null,
    val expectScope: String = "contact",
)
