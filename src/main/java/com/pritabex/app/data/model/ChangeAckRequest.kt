package com.pritabex.app.data.model

/**
 * Acknowledges the change feed up to and including cursor.
 */
data class ChangeAckRequest(
    val cursor: Long
)
