/*
 * Gives a limit and a remaining count, plus an existingTransfer flag that defaults to false.
 */
package com.pritabex.app.data.model

data class TransferAllowanceResponse(
    val limit: Int,
    val remaining: Int,
    val existingTransfer: Boolean = false,
)
