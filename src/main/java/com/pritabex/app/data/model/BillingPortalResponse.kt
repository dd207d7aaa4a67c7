/*
 * Response body whose only field is a non-null billing portal URL string.
 */
package com.pritabex.app.data.model

data class BillingPortalResponse(
    val url: String,
)
