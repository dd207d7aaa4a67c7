package com.pritabex.app.data.repository

/** The server's answer to an automatic device grant request: 200 with a body, 204, or else. */
enum class AutoReply {
    Grant,
    None,
    Transient,
}
