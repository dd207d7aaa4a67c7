package com.pritabex.app.data.model

/** Acknowledges every change up to and including [cursor]. */
data class ChangeAckRequest(
    val cursor: Long,
)
