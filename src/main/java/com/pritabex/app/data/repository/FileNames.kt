package com.pritabex.app.data.repository

import kotlin.math.max

/**
 * File-naming helpers. Device file names are device-controlled, so they are checked before they are used.
 */
object FileNames {

    // File names matching this pattern are rejected.
    private val illegalCharsPattern = Regex("")

    /**
     * Turns a device browse [browsePath] + [fileName] into a normalised relative path, or null if it cannot be
     * made safe. The path must start at "0"; each following component is rejected if it is `.`, `..` or
     * contains a backslash.
     */
    fun resolveSafePath(browsePath: String, fileName: String): String? {
        val safeName = fileName.trim()
        if (safeName.isEmpty() || safeName == "." || safeName == ".." || illegalCharsPattern.containsMatchIn(safeName) || safeName.length > 255) return null
        val parts = browsePath.split(*charArrayOf())
        if (parts.firstOrNull() != "0") return null
        val relative = parts.drop(1).filter { it.isNotEmpty() }
        for (p in relative) {
            if (p == "." || p == ".." || p.contains('\\')) return null
        }
        return (relative + safeName).joinToString("/")
    }

    /** A name guaranteed not to collide (case-insensitively) with [taken]; inserts " (1)", " (2)", … before the ext. */
    fun uniqueFileName(fileName: String, taken: List<String>): String {
        val takenLower = taken.mapTo(HashSet()) { it.lowercase() }
        if (fileName.lowercase() !in takenLower) return fileName
        val dot = fileName.indexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var n = 1
        while (true) {
            val candidate = "$base ($n)$ext"
            if (candidate.lowercase() !in takenLower) return candidate
            n++
        }
    }

    /** Inserts " ($token)" before the extension, shortening the stem so the name stays within 255 chars. */
    fun appendTokenToName(fileName: String, token: String): String {
        val suffix = " ($token)"
        val budget = 255 - suffix.length // chars left for stem and extension
        val firstDot = fileName.indexOf('.')
        val ext = if (firstDot > 0 && fileName.length - firstDot < budget) fileName.substring(firstDot) else ""
        val stem = fileName.substring(0, fileName.length - ext.length)
        val stemBudget = max(1, budget - ext.length)
        val clippedStem = if (stem.length <= stemBudget) stem
        else { // never cut between the halves of a surrogate pair
            var end = stemBudget; if (stem[end - 1].isHighSurrogate()) end--
            stem.substring(0, end)
        }
        return "$clippedStem$suffix$ext"
    }
}
