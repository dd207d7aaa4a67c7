/*
 * Compares two tab-separated clipboard tables cell by cell, after canonicalizing each whole text
 * and normalizing each cell's line breaks. parseTable splits rows on newlines and cells on tabs,
 * and it honors double-quoted cells. It throws ClipboardFormatException on bad quoting or
 * oversized input, and tablesMatch lets that exception propagate.
 */
package app.clipboard

import app.share.upload.canonicalizeText
import app.share.upload.normalizeLines

object ClipboardTable {
    fun tablesMatch(plain: String, semantic: String): Boolean {
        val plainRows = parseTable(plain.canonicalizeText())
        val semanticRows = parseTable(semantic.canonicalizeText())
        return plainRows.size == semanticRows.size && plainRows.indices.all { rowIndex ->
            val plainRow = plainRows[rowIndex]
            val semanticRow = semanticRows[rowIndex]
            plainRow.size == semanticRow.size && plainRow.indices.all { columnIndex ->
                plainRow[columnIndex].normalizeLines() == semanticRow[columnIndex].normalizeLines()
            }
        }
    }

    private fun parseTable(source: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val currentRow = mutableListOf<String>()
        val cell = StringBuilder()
        var index = 0
        var quoted = false
        var postQuote = false
        var cellCount = 0

        fun addCell() {
            // The total is incremented before the test, so the 8,193rd cell overall fails. A row
            // fails on its 129th cell, because the size is checked before appending.
            if (++cellCount > 8 * 1024 || currentRow.size >= 128) {
                throw ClipboardFormatException("Clipboard table exceeds the cell/column limit.")
            }
            currentRow += cell.toString()
            cell.setLength(0)
            postQuote = false
        }

        fun addRow() {
            addCell()
            if (rows.size >= 512) {
                throw ClipboardFormatException("Clipboard table exceeds the row limit.")
            }
            rows += currentRow.toList()
            currentRow.clear()
        }

        while (index < source.length) {
            val current = source[index++]
            when {
                quoted -> when {
                    current != '"' -> cell.append(current)
                    // Inside quotes, a doubled quote is a literal quote, so "a""b" yields a"b; a
                    // single quote closes the cell.
                    index < source.length && source[index] == '"' -> {
                        cell.append('"')
                        index++
                    }
                    else -> {
                        quoted = false
                        postQuote = true
                    }
                }
                current == '\t' -> addCell()
                current == '\n' -> addRow()
                // Only a tab or newline may follow a closing quote, so "a"x throws.
                postQuote -> throw ClipboardFormatException("Malformed quoted clipboard table cell.")
                // A quote opens quoting only at the start of a cell; in a"b it stays literal.
                current == '"' && cell.isEmpty() -> quoted = true
                else -> cell.append(current)
            }
        }

        if (quoted) throw ClipboardFormatException("Unclosed quoted clipboard table cell.")
        // A trailing newline already ended the last row, so "a\tb\n" gives one row [a, b].
        // Otherwise the pending cell forms a final row, and an empty source becomes one row
        // holding one empty cell.
        if (!(source.isNotEmpty() && source.last() == '\n' && !postQuote && currentRow.isEmpty() && cell.isEmpty())) addRow()
        return rows
    }
}
