/*
 * Holds a status plus nullable invite details; scope defaults to null if omitted.
 */
package com.pritabex.app.data.model

data class ResolveInviteResponse(
    val status: String,
    val inviteId: String?,
    val folderId: String?,
    val createdByDeviceId: String?,
    val createdByDeviceName: String?,
    val expiresAtUtc: String?,
    val scope: String? = null
)
