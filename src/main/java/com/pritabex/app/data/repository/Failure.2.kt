package com.pritabex.app.data.repository

import contacts.ContactFailure

/**
 * An ApiResult holding the contact failure; HTTP status and error body are optional.
 */
data class Failure(
    val failure: ContactFailure,
    val httpStatus: Int?,
    val errorBody: String?,
) : ApiResult
