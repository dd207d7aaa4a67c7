package com.pritabex.app.data.repository

/**
 * What the relay did with one clipboard publish.
 */
enum class PublishDisposition {
    Accepted,
    TransientFailure,
    TerminalDisabled
}
