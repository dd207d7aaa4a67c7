/*
 * Email start reply: status, resend wait in seconds, optional authId.
 */
package com.pritabex.app.data.model

data class EmailStartResponse(
    val status: String?,
    val resendAfterSec: Int,
    val authId: String?,
)
