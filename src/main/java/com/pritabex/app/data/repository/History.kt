package com.pritabex.app.data.repository

/**
 * One folder's history: its events alongside its permission apply records.
 */
data class History(
    val events: List<FolderHistoryItem>,
    val applies: List<FolderPermApplyRecord>,
)
