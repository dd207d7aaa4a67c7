package com.pritabex.app.data.repository

/**
 * A null retryNotBeforeUtc carries no earliest retry time.
 */
data class SyncFailure(val code: String, val retryNotBeforeUtc: String?, val retryable: Boolean)
