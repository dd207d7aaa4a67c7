package com.pritabex.app.data.repository

import android.content.Context
import android.text.format.Formatter
import com.pritabex.app.data.model.formatRelayUtcTimestamp

/** The size and date texts of a browse entry row. */
class EntryFormatter {
    fun formatBytes(context: Context, bytes: Long): String = Formatter.formatShortFileSize(context, bytes)

    /** The relay's UTC time as a local short date; the raw value when it cannot be read. */
    fun formatShortDate(context: Context, modifiedAtUtc: String): String = formatRelayUtcTimestamp(modifiedAtUtc) ?: modifiedAtUtc
}
