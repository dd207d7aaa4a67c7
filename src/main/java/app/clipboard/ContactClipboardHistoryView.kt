package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord

/**
 * Display model for a contact clipboard history record.
 */
data class ContactClipboardHistoryView(
    val record: ContactClipboardHistoryRecord,
    val hasLocalContent: Boolean,
    val textPreview: String?,
    val comment: String?,
)
