package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ClipboardRecentEvent

/**
 * One page of clipboard history: its events alongside their apply records.
 */
data class History(
    val events: List<ClipboardRecentEvent>,
    val applies: List<ClipboardRecentApply>,
)
