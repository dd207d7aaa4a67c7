/*
 * Pairs an invite identifier with its secret in one request value.
 */
package com.pritabex.app.data.model

data class ResolveInviteRequest(
    val inviteId: String,
    val inviteSecret: String
)
