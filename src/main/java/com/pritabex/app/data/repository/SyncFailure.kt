package com.pritabex.app.data.repository

/**
 * A null retryNotBeforeUtc carries no earliest retry time.
 */
data class Failure(val code: String, val retryable: Boolean, val retryNotBeforeUtc: String?) : SyncFailure
