/*
 * A RepositoryToken holding one code string; two instances with equal codes compare equal.
 */
package com.pritabex.app.data.repository

internal data class RetryableFailure(val code: String) : RepositoryToken
