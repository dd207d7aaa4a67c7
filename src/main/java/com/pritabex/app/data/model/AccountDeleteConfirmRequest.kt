/*
 * Request body pairing an email string with a code string.
 */
package com.pritabex.app.data.model

data class AccountDeleteConfirmRequest(val email: String, val code: String)
