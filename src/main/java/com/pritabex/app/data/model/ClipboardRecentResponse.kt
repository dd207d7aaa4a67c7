/*
 * Wraps one recent-clipboard reply: a limit, the events and the apply records.
 */
package com.pritabex.app.data.model

data class ClipboardRecentResponse(
    val limit: Int,
    val events: List<ClipboardRecentEvent>,
    val applies: List<ClipboardRecentApply>
)
