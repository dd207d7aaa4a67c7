/*
 * Holds a single invite code string as this request's only field.
 */
package com.pritabex.app.data.model

data class ResolveInviteCodeRequest(
    val code: String
)
