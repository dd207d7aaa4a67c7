/*
 * Checkout request body whose defaults ask for the annual pro plan from android.
 */
package com.pritabex.app.data.model

data class BillingCheckoutRequest(
    val plan: String = "pro",
    val billingPeriod: String = "annual",
    val source: String = "android",
    val upgradeMoment: String = "settings_plan",
)
