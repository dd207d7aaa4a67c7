package com.pritabex.app.data.repository

/**
 * The successful side of a repository operation, carrying its value (an apply or send receipt, or
 * a security snapshot); FailureResult is the other side.
 */
data class SendSuccess<out T>(val value: T) : RepositoryHandle {
    override fun toString(): String = "Success(value=$value)"
}
