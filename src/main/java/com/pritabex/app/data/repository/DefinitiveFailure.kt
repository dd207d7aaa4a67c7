/*
 * A RepositoryToken that carries just one failure code string.
 */
package com.pritabex.app.data.repository

data class DefinitiveFailure(
    val code: String
) : RepositoryToken
