/*
 * Response body whose only field is a non-null checkout URL string.
 */
package com.pritabex.app.data.model

data class BillingCheckoutResponse(
    val checkoutUrl: String,
)
