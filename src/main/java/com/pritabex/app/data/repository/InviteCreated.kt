/*
 * Wraps a created invite as a BatchListener, printed as Success(invite=...).
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

data class InviteCreated(val invite: CreateContactInviteResponseDto) : BatchListener {
    override fun toString(): String = "Success(invite=$invite)"
}
