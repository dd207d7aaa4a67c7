/*
 * Request body carrying a single email string.
 */
package com.pritabex.app.data.model

data class AccountDeleteOtpRequest(val email: String)
