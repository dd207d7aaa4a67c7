package com.pritabex.app.data.repository

/**
 * Outcome of a contact clipboard security operation: a value, or a [SyncFailure].
 */
sealed interface ContactClipboardSecurityOperation<out T> : SyncCallback {
    data class Success<out T>(val value: T) : ContactClipboardSecurityOperation<T>
}

/**
 * A null retryNotBeforeUtc carries no earliest retry time.
 */
data class SyncFailure(val code: String, val retryNotBeforeUtc: String?, val retryable: Boolean) :
    ContactClipboardSecurityOperation<Nothing> {
    /** The earliest retry time, under the name the reset result is read by. */
    val until: String? get() = retryNotBeforeUtc
}
