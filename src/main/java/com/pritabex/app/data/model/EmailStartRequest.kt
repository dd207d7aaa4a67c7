/*
 * Request that starts email sign-in; accountIntent defaults to null.
 */
package com.pritabex.app.data.model

data class EmailStartRequest(
    val email: String,
    val accountIntent: String? = null,
)
