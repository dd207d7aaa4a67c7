/*
 * A failure outcome with a reason code and a retryable flag.
 */
package com.pritabex.app.data.repository

data class FailureResult(
    val code: String,
    val retryable: Boolean
) : RepositoryHandle {
    override fun toString() = "Failure(code=$code, retryable=$retryable)"
}
