package app.clipboard

import androidx.compose.foundation.text.modifiers.e_2
import app.share.upload.ClipboardCodec
import kotlin.jvm.internal.Ref

fun extractText(
    root: TagNode,
    tabular: Boolean = false,
    blockBreaks: Boolean = false,
): String {
    val output = StringBuilder()
    val state = TextExtractionState()
    state.pendingSpace = false
    state.skipPrefixLength = -1
    root.children.forEach {
        append(it, output, false, state, tabular, blockBreaks)
    }
    val normalized = output.toString().replace("\r\n", "\n").replace('\r', '\n')
    if (tabular) return normalized.trim('\n')
    val lines = normalized.split('\n')
        .map { it.trimEnd(' ', '\t') }
        .toMutableList()
    while (lines.firstOrNull()?.isEmpty() == true) lines.removeAt(0)
    while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
    return lines.joinToString("\n")
}

fun append(
    node: TagNode,
    output: StringBuilder,
    raw: Boolean,
    state: TextExtractionState,
    tabular: Boolean,
    blockBreaks: Boolean,
) {
    val tag = node.tag
    if (tag == null) {
        val normalized = (node.text ?: "").replace("\r\n", "\n").replace('\r', '\n')
        if (raw) {
            state.pendingSpace = false
            output.append(normalized)
        } else {
            normalized.forEach { character ->
                if (character == '\t' || character == '\n' || character == '\u000c' ||
                    character == ' ' || character == '\u00a0'
                ) {
                    state.pendingSpace = true
                } else {
                    if (state.pendingSpace && output.isNotEmpty() && output.last() !in charArrayOf(' ', '\n', '\t')) {
                        output.append(' ')
                    }
                    state.pendingSpace = false
                    output.append(character)
                }
            }
        }
    } else if (tag == "") {
        state.pendingSpace = false
        if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
        val cells = node.children.filter { it.tag == "" || it.tag == "" }
        cells.forEachIndexed { index, cell ->
            if (index > 0) output.append('\t')
            if (tabular) output.append('"')
            val text = extractText(cell)
            output.append(if (tabular) text.replace("\"", "\"\"") else text)
            if (tabular) output.append('"')
        }
        output.append('\n')
    } else if (tag == "") {
        state.pendingSpace = false
        if (output.isNotEmpty() && (output.last() != '\n' || output.length == state.skipPrefixLength)) {
            output.append('\n')
            state.skipPrefixLength = output.length
        }
    } else if (isWhitespaceBlock(node)) {
        state.pendingSpace = false
        if (output.isNotEmpty()) {
            if (output.last() != '\n') output.append('\n')
            output.append('\n')
        }
    } else {
        val lineBreak = tag in LINE_BREAK_TAGS || tag in BLOCK_TAGS
        val paragraphBreak = blockBreaks && tag in NON_TABULAR_BREAK_TAGS
        if (lineBreak && output.isNotEmpty() && output.last() != '\n') {
            state.pendingSpace = false
            output.append('\n')
        }
        if (paragraphBreak && output.isNotEmpty() &&
            (output.length < 2 || output[output.lastIndex - 1] != '\n')
        ) {
            output.append('\n')
        }
        val table = tag == "" || tag == ""
        if (table && output.isNotEmpty() && output.last() != '\n' && output.last() != '\t') output.append('\t')
        node.children.forEach {
            append(it, output, raw || tag == "", state, tabular, blockBreaks)
        }
        if (table && output.isNotEmpty() && output.last() != '\t' && output.last() != '\n') output.append('\t')
        if (lineBreak && output.isNotEmpty() && output.last() != '\n') {
            state.pendingSpace = false
            output.append('\n')
        }
        if (paragraphBreak && output.isNotEmpty() &&
            (output.length < 2 || output[output.lastIndex - 1] != '\n')
        ) {
            output.append('\n')
        }
    }
}

fun isVisibleBlock(node: TagNode): Boolean {
    val tag = node.tag
    return tag != null && (
        tag in LINE_BREAK_TAGS || tag in BLOCK_TAGS || tag in setOf("", "", "", "") ||
            ((tag in PLAIN_TAGS || tag in RENDERED_TAGS) && node.children.any(::isVisibleBlock))
        )
}

fun hasLink(node: TagNode): Boolean =
    node.children.any { it.tag == "" || hasLink(it) }

fun stripWhitespaceBlocks(node: TagNode) {
    if (isWhitespaceBlock(node) && !hasLink(node)) {
        node.children.clear()
        node.children.add(TagNode(""))
    } else {
        node.children.forEach(::stripWhitespaceBlocks)
    }
}

fun isBlankContent(node: TagNode, sawNbsp: BooleanArray): Boolean = node.children.all {
    val tag = it.tag
    if (tag == null) {
        val text = it.text.orEmpty()
        text.all { character ->
            if (character == '\u00a0') {
                sawNbsp[0] = true
                true
            } else character.isWhitespace()
        }
    } else if (tag == "") {
        sawNbsp[0] = true
        true
    } else tag in TRANSPARENT_WRAPPER_TAGS && isBlankContent(it, sawNbsp)
}

fun isWhitespaceBlock(node: TagNode): Boolean {
    if (node.tag !in BLANK_IGNORED_TAGS) return false
    val sawNbsp = booleanArrayOf(false)
    return isBlankContent(node, sawNbsp) && sawNbsp[0]
}

fun isBlankTrustedHtml(html: String): Boolean {
    // Raw input limit of 4 MiB in UTF-8.
    if (html.toByteArray(Charsets.UTF_8).size > 4194304) {
        throw ClipboardFormatException("Clipboard HTML exceeds the raw limit.", 0)
    }
    val root = ClipboardHtmlParser(html).parse()
    validateTables(Ref.IntRef(), Ref.IntRef(), root, null, false)
    return extractText(root).isEmpty()
}

fun isTableOnly(node: TagNode): Boolean =
    node.tag == "table" || node.children.any(::isTableOnly)

fun skipNewlines(start: Int, text: String): Int {
    var index = start
    while (index < text.length && text[index] == '\n') index++
    return index
}

fun matchesPlainText(plain: String, sanitized: SanitizedClipboardHtml): Boolean {
    val tableText = sanitized.tableText
    val text = sanitized.text
    val isTable = tableText != null
    val expected = tableText ?: text
    val matchesExpected = if (isTable) {
        ClipboardTable.tablesMatch(plain, expected)
    } else {
        ClipboardCodec.normalizeLines(plain) == ClipboardCodec.normalizeLines(expected)
    }
    if (matchesExpected) return true
    val extracted = extractText(ClipboardHtmlParser(sanitized.html).parse(), isTable, true)
    val matchesExtracted = if (isTable) {
        ClipboardTable.tablesMatch(plain, extracted)
    } else {
        ClipboardCodec.normalizeLines(plain) == ClipboardCodec.normalizeLines(extracted)
    }
    if (matchesExtracted) return true
    if (isTable) return false
    val normalizedPlain = ClipboardCodec.normalizeLines(plain)
    val normalizedText = ClipboardCodec.normalizeLines(text)
    val normalizedExtracted = ClipboardCodec.normalizeLines(extracted)
    var textIndex = 0
    var extractedIndex = 0
    var plainIndex = 0
    // Walks the three texts together; a run of newlines may be longer in the extracted text,
    // and the plain text may follow either the stored or the extracted run length.
    while (textIndex < normalizedText.length && extractedIndex < normalizedExtracted.length &&
        plainIndex < normalizedPlain.length
    ) {
        if (normalizedText[textIndex] != normalizedExtracted[extractedIndex] ||
            normalizedPlain[plainIndex] != normalizedText[textIndex]
        ) {
            return false
        }
        if (normalizedText[textIndex] != '\n') {
            textIndex++
            extractedIndex++
            plainIndex++
            continue
        }
        val textEnd = skipNewlines(textIndex, normalizedText)
        val extractedEnd = skipNewlines(extractedIndex, normalizedExtracted)
        val plainEnd = skipNewlines(plainIndex, normalizedPlain)
        val textRun = textEnd - textIndex
        val extractedRun = extractedEnd - extractedIndex
        val plainRun = plainEnd - plainIndex
        if (extractedRun < textRun || plainRun != textRun && plainRun != extractedRun) {
            return false
        }
        textIndex = textEnd
        extractedIndex = extractedEnd
        plainIndex = plainEnd
    }
    return textIndex == normalizedText.length && extractedIndex == normalizedExtracted.length &&
        plainIndex == normalizedPlain.length
}

fun sanitizeCanonically(html: String): SanitizedClipboardHtml {
    // Raw input limit of 4 MiB in UTF-8.
    if (html.toByteArray(Charsets.UTF_8).size > 4194304) {
        throw ClipboardFormatException("Clipboard HTML exceeds the raw limit.", 0)
    }
    val root = ClipboardHtmlParser(html).parse()
    validateTables(Ref.IntRef(), Ref.IntRef(), root, null, false)
    stripWhitespaceBlocks(root)
    val semanticText = extractText(root)
    if (semanticText.isEmpty()) {
        throw ClipboardFormatException("Clipboard HTML contains no safe visible text.", 0)
    }
    val sanitized = buildString {
        root.children.forEach { sanitize(it, this, 0, 0) }
    }.let {
        if (it.isNotEmpty() && !ClipboardHtmlParser(it).parse().children.any(::isVisibleBlock) &&
            !it.startsWith("<")
        ) e_2.D("", it, "") else it
    }
    if (sanitized.isEmpty()) {
        throw ClipboardFormatException("Clipboard HTML has no safe representation.", 0)
    }
    val sanitizedRoot = ClipboardHtmlParser(sanitized).parse()
    val sanitizedText = extractText(sanitizedRoot)
    val tabularText = if (isTableOnly(root)) {
        extractText(root, tabular = true)
    } else null
    if (tabularText != null && !ClipboardTable.tablesMatch(
            tabularText,
            extractText(sanitizedRoot, tabular = true),
        )
    ) {
        throw ClipboardFormatException("Clipboard HTML sanitizer changed table structure.", 0)
    }
    if (ClipboardCodec.normalizeLines(semanticText) != ClipboardCodec.normalizeLines(sanitizedText)) {
        throw ClipboardFormatException("Clipboard HTML sanitizer changed semantic text.", 0)
    }
    return SanitizedClipboardHtml(sanitized, semanticText, tabularText)
}

fun validateTables(
    rowCount: Ref.IntRef,
    cellCount: Ref.IntRef,
    node: TagNode,
    parent: String?,
    insideTable: Boolean,
) {
    val tag = node.tag
    if (tag == "table" && insideTable) {
        throw ClipboardFormatException("Nested clipboard tables are unsupported.", 0)
    }
    if (tag == "") {
        if (parent !in setOf("table", "tbody", "thead", "tfoot") || ++rowCount.element > 512) {
            throw ClipboardFormatException("Invalid or oversized clipboard table rows.", 0)
        }
        val cells = node.children.count { it.tag == "" || it.tag == "" }
        cellCount.element += cells
        if (cells !in 1..128 || cellCount.element > 8192) {
            throw ClipboardFormatException("Invalid or oversized clipboard table cells.", 0)
        }
    }
    if (tag in setOf("", "") && parent != "") {
        throw ClipboardFormatException("Clipboard table cell is outside a row.", 0)
    }
    if (tag in setOf("tbody", "thead", "tfoot", "caption", "colgroup") && parent != "table") {
        throw ClipboardFormatException("Invalid clipboard table group.", 0)
    }
    if (parent in setOf("table", "tbody", "thead", "tfoot", "", "colgroup")) {
        val allowed = when (parent) {
            "table" -> tag in setOf("caption", "colgroup", "col", "tbody", "thead", "tfoot", "")
            "tbody", "thead", "tfoot" -> tag == ""
            "" -> tag in setOf("", "")
            "colgroup" -> tag == "col"
            else -> false
        }
        val ignorableText = tag == null && node.text.orEmpty().isBlank()
        if (!(ignorableText || allowed)) {
            throw ClipboardFormatException("Clipboard table would require browser repair.", 0)
        }
    }
    node.children.forEach { validateTables(rowCount, cellCount, it, tag, insideTable || tag == "table") }
}

fun sanitize(
    node: TagNode,
    output: StringBuilder,
    inheritedMask: Int,
    openMask: Int,
) {
    val style = node.style
    if (style.hidden || (style.disableMask and openMask) != 0) {
        throw ClipboardFormatException("Clipboard CSS hides or cancels enclosing semantic emphasis.", 0)
    }
    val activeMask = (inheritedMask and style.disableMask.inv()) or style.enableMask
    val tag = node.tag
    if (tag == null) {
        val text = node.text ?: ""
        // Only emphasis that is not already open around this text gets its own wrapper.
        val emitMask = if (text.isNotBlank()) activeMask and openMask.inv() else 0
        if ((emitMask and 1) != 0) output.append("")
        if ((emitMask and 2) != 0) output.append("")
        if ((emitMask and 4) != 0) output.append("")
        if ((emitMask and 8) != 0) output.append("")
        text.codePoints().forEach { c -> output.appendEscaped(c) }
        if ((emitMask and 8) != 0) output.append("")
        if ((emitMask and 4) != 0) output.append("")
        if ((emitMask and 2) != 0) output.append("")
        if ((emitMask and 1) != 0) output.append("")
        return
    }
    val tagMask = when (tag) {
        "", "strong" -> 1
        "", "" -> 2
        "" -> 4
        "", "strike" -> 8
        else -> 0
    }
    if (tag !in PLAIN_TAGS && (node.style.disableMask and tagMask) == 0) {
        if (tag in RENDERED_TAGS) {
            val childMask = openMask or tagMask
            output.append('<').append(tag)
            if (tag == "" && node.attributes["href"] != null &&
                hasAllowedLinkScheme(node.attributes.getValue("href"))
            ) {
                output.append(" href=\"").append(node.attributes.getValue("href").replace("&", "")
                    .replace("\"", "&quot;")
                    .replace("<", "").replace(">", "")).append('"')
                output.append(" rel=\"noreferrer noopener\"")
            }
            if (tag == "") {
                output.append(" />")
                return
            }
            output.append('>')
            node.children.forEach { sanitize(it, output, activeMask, childMask) }
            output.append("</").append(tag).append('>')
        }
    } else if (tag in BLOCK_TAGS) {
        val blocks = StringBuilder()
        val hasBlocks = Ref.BooleanRef().apply { element = false }
        node.children.forEach {
            if (!isVisibleBlock(it)) {
                sanitize(it, blocks, activeMask, openMask)
                return@forEach
            }
            if (blocks.isNotEmpty()) {
                output.append("").append(blocks).append("")
                blocks.setLength(0)
                hasBlocks.element = true
            }
            val start = output.length
            sanitize(it, output, activeMask, openMask)
            hasBlocks.element = hasBlocks.element || output.length > start
        }
        if (blocks.isNotEmpty()) {
            output.append("").append(blocks).append("")
            blocks.setLength(0)
            hasBlocks.element = true
        }
        if (!hasBlocks.element) output.append("")
    } else {
        node.children.forEach { sanitize(it, output, activeMask, openMask) }
    }
}

val RENDERED_TAGS = setOf("", "", "", "", "", "", "dd", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "")

val PLAIN_TAGS = setOf(
    "abbr", "acronym", "address", "article", "aside", "", "body", "button", "center", "cite",
    "data", "", "div", "figcaption", "figure", "font", "footer", "header", "hgroup", "html",
    "", "label", "main", "nav", "nobr", "output", "samp", "section", "small", "span", "time",
    "tt", "var",
)

val MEDIA_TAGS = setOf(
    "audio", "canvas", "embed", "form", "head", "iframe", "img", "link", "math", "meta", "object",
    "picture", "script", "source", "style", "svg", "textarea", "title", "track", "video",
)

val BLOCK_TAGS = setOf(
    "address", "article", "aside", "center", "div", "figcaption", "figure", "footer", "header",
    "hgroup", "main", "nav", "section",
)

val BLANK_IGNORED_TAGS = setOf("", "", "", "", "", "", "", "", "",
    "")

val LINE_BREAK_TAGS = setOf("", "", "dd", "", "", "", "", "",
    "", "", "", "", "", "")
val NON_TABULAR_BREAK_TAGS = setOf("", "", "", "", "", "", "")

val TRANSPARENT_WRAPPER_TAGS = setOf("", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "")

fun decodeEntities(value: String): String {
    return buildString {
        var position = 0
        while (position < value.length) {
            if (value[position] != '&') {
                append(value[position++])
                continue
            }
            val start = position + 1
            var end = start
            while (end < value.length && value[end] != ';' && value[end] != '&') end++
            if (end == value.length || value[end] != ';') {
                append(value[position++])
                continue
            }
            val entity = value.substring(start, end)
            val codePoint = when {
                entity.startsWith("") -> entity.substring(2).toIntOrNull(16)
                entity.startsWith("#") -> entity.substring(1).trim().toIntOrNull()
                else -> HtmlEntities.entities[entity]
            }
            if (codePoint == null || codePoint !in 0..0x10ffff || codePoint in 0xd800..0xdfff) {
                append(value, position, end + 1)
            } else {
                appendCodePoint(codePoint)
            }
            position = end + 1
        }
    }
}

private fun hasAllowedLinkScheme(href: String): Boolean {
    val compact = href.filter { it > ' ' }
    val colon = compact.indexOf(':')
    if (colon < 0) return true
    val delimiter = compact.indexOfFirst { it == '/' || it == '?' || it == '#' }
    if (delimiter in 0 until colon) return true
    return compact.substring(0, colon).lowercase() in setOf("http", "https", "mailto")
}

private fun StringBuilder.appendEscaped(character: Int) {
    val escaped = when (character) {
        0x22 -> "&quot;"
        0x26 -> "&amp;"
        0x3c -> "&lt;"
        0x3e -> "&gt;"
        else -> {
            appendCodePoint(character)
            return
        }
    }
    append(escaped)
}
