package com.pritabex.app.data.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Parses an ISO-8601 UTC instant (e.g. `2026-07-04T00:27:00Z`) and formats it in the phone's local time zone.
 * Returns null for null or blank input, and the trimmed input when it cannot be parsed or formatted.
 */
fun formatRelayUtcTimestamp(raw: String?): String? {
    if (raw == null) return null
    val s = raw.trim()
    // Whitespace-only input is treated the same as null.
    if (s.isEmpty()) return null
    // Unparseable text is returned trimmed rather than dropped, so callers still show something.
    val instant = runCatching { Instant.parse(s) }.getOrNull() ?: return s
    // An Instant has no calendar fields, so formatting it needs the zone set below.
    val formatter = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
    // Formatting failures also fall back to the trimmed input.
    return runCatching { formatter.format(instant) }.getOrNull() ?: s
}
