/*
 * Names the creating device by id and name; scope defaults to "contact".
 */
package com.pritabex.app.data.api.dto

data class CreateContactInviteRequestDto(
    val createdByDeviceId: String,
    val createdByDeviceName: String,
    val scope: String = "contact"
)
