/*
 * Carries a user's plan, transfer allowance and optional account identity; only userId must be
 * passed, and it may be null.
 */
package com.pritabex.app.data.model

/**
 * Omitted arguments fall back to the free plan, with live sales and account identity both off.
 */
data class MeQuotaResponse(
    val userId: String?,
    val participantId: String? = null,
    val plan: String = "free",
    val salesLive: Boolean = false,
    val transferAllowance: TransferAllowanceResponse? = null,
    val accountEmail: String? = null,
    val accountIdentityIncluded: Boolean = false,
)
