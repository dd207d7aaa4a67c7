/*
 * Carries the verification request; every field except the device is optional and defaults to
 * null.
 */
package com.pritabex.app.data.model

data class EmailVerifyRequest(
    val email: String? = null,
    val code: String? = null,
    val authId: String? = null,
    val secret: String? = null,
    val device: EmailVerifyDevice,
    val accountIntent: String? = null
)
