/*
 * Turns clipboard HTML into a tree of TagNode in one forward pass, throwing
 * ClipboardFormatException on any construct it does not support. parse walks text, comments,
 * closing tags and declarations, and hands each opening tag to parseElement, which attaches a node
 * under the top of the openElements stack. Tags in MEDIA_TAGS get no node: their content is
 * skipped to the matching close, and skipRawText may collect rules from eligible style elements
 * into stylesheet along the way. All of these share the position cursor. Only after the whole
 * input is consumed and every element is closed does applyStyles compute each node's style, so a
 * rule applies to nodes that come before its style element too.
 */
package app.clipboard

import app.transfer.TransferUtils

/**
 * Parses clipboard HTML into a [TagNode] tree. Embedded content is kept inert,
 * not rendered, and markup beyond the fixed size and depth caps is rejected.
 */
internal class ClipboardHtmlParser(private val html: String) {
    /**
     * The root has a null tag and never leaves the bottom of openElements, so a stack size of 1
     * means every element has been closed.
     */
    private val root = TagNode(null)
    private val openElements = mutableListOf(root)
    private val stylesheet = ClipboardStylesheet()
    /**
     * Shared cursor: parse, parseElement, readName and skipWhitespace all advance it, and
     * parseElement leaves it just past what it consumed.
     */
    private var position = 0
    /**
     * Counts opening tags across the whole document, including those in skipped media content and
     * style elements parsed recursively from head.
     */
    private var nodeCount = 0

    fun parse(): TagNode {
        while (position < html.length) {
            if (html[position] != '<') {
                val start = position
                // A text run ends at the next '<' or at end of input; entities are decoded and a
                // run that decodes to nothing adds no node.
                while (position < html.length && html[position] != '<') position++
                val value = ClipboardHtmlSanitizer.decodeEntities(html.substring(start, position))
                if (value.isNotEmpty()) openElements.last().children += TagNode(null, text = value)
                continue
            }
            when {
                html.startsWith("<!--", position) -> {
                    // skipComment returns the index just past the comment terminator, or -1 when
                    // none is found.
                    val commentEnd = skipComment(position)
                    if (commentEnd < 0) throw ClipboardFormatException("Unclosed clipboard comment.")
                    position = commentEnd
                }

                html.startsWith("</", position) -> {
                    position += 2
                    skipWhitespace()
                    // readName lowercases, so "</P>" closes an open "p".
                    val tag = readName()
                    skipWhitespace()
                    if (html.getOrNull(position) != '>') {
                        throw ClipboardFormatException("Clipboard HTML contains malformed tag syntax.")
                    }
                    position++
                    if (openElements.size <= 1 || openElements.last().tag != tag) {
                        throw ClipboardFormatException("Clipboard HTML closing tags are not properly nested.")
                    }
                    openElements.removeAt(openElements.lastIndex)
                }

                // Tested after "<!--" so comments are not cut at their first '>'; a doctype or
                // processing instruction is skipped to the first '>' without regard to quotes.
                html.startsWith("<!", position) || html.startsWith("<?", position) -> {
                    val end = html.indexOf('>', position + 2)
                    if (end < 0) throw ClipboardFormatException("Clipboard HTML contains an unterminated declaration.")
                    position = end + 1
                }

                else -> parseElement()
            }
        }
        // For example "<p>text" ends with the stack holding root and p, so it throws.
        if (openElements.size != 1) throw ClipboardFormatException("Clipboard HTML contains an unclosed element.")
        return root.also { applyStyles(it) }
    }

    /**
     * Recursion depth is bounded by the 32-element nesting limit enforced in parseElement.
     */
    private fun applyStyles(node: TagNode) {
        val tag = node.tag
        val attrs = node.attributes
        if (tag != null) {
            // A missing class attribute yields a single empty entry, so only rules with no class
            // name can match.
            val classes = attrs?.get("class").orEmpty().split(Regex("\\s+"))
            // Matching rules, where an empty rule tag means any tag, are folded in ascending
            // specificity and then document order, starting from the empty Style.
            node.style = stylesheet.rules.filter {
                    (it.tag.isEmpty() || it.tag == tag) &&
                        (it.className == null || it.className in classes)
                }.sortedWith(compareBy({ it.specificity }, { it.order }))
                .fold(Style(0, 0, false)) { style, rule -> style.merge(rule.style) }
            // The inline style attribute is merged after all stylesheet rules.
            attrs?.get("style")?.let {
                node.style = node.style.merge(TransferUtils.parseClipboardStyle(it))
            }
        }
        node.children.forEach(::applyStyles)
    }

    private fun parseElement() {
        // Steps past the '<'.
        position++
        val tag = readName()
        if (tag.isEmpty()) throw ClipboardFormatException("Clipboard HTML contains a malformed tag.")
        if (++nodeCount > 10_000) throw ClipboardFormatException("Clipboard HTML exceeds the node limit.")
        val rawAttributes = mutableMapOf<String, String>()
        // Tracks every attribute name, not only the kept ones, so any repeated name throws; names
        // are lowercased, so "ID" and "id" collide.
        val seenRawAttributes = LinkedHashSet<String>()
        var attributeCount = 0
        var selfClosing = false
        while (true) {
            skipWhitespace()
            if (position >= html.length) throw ClipboardFormatException("Clipboard HTML contains an unterminated tag.")
            if (html[position] == '>') { position++; break }
            if (html.startsWith("/>", position)) {
                selfClosing = true; position += 2; break
            }
            val name = readName()
            if (name.isEmpty()) throw ClipboardFormatException("Clipboard HTML contains a malformed attribute.")
            if (!seenRawAttributes.add(name)) {
                throw ClipboardFormatException("Duplicate clipboard HTML attributes are unsupported.")
            }
            // The 17th attribute on one tag throws.
            if (++attributeCount > 16) throw ClipboardFormatException("Clipboard HTML exceeds the attribute limit.")
            skipWhitespace()
            // A value is quoted, unquoted up to whitespace or '>', or absent, in which case it is
            // the empty string.
            val attributeValue = if (html.getOrNull(position) == '=') {
                position++
                skipWhitespace()
                val quote = html.getOrNull(position)
                if (quote == null) throw ClipboardFormatException("Clipboard HTML contains a missing attribute value.")
                if (quote == '"' || quote == '\'') {
                    position++
                    val start = position
                    while (position < html.length && html[position] != quote) position++
                    if (position >= html.length) {
                        throw ClipboardFormatException("Clipboard HTML contains an unterminated attribute value.")
                    }
                    // The substring excludes the closing quote, and the post-increment moves the
                    // cursor past it.
                    html.substring(start, position++)
                } else {
                    val start = position
                    while (position < html.length && !html[position].isWhitespace() && html[position] != '>') position++
                    html.substring(start, position)
                }
            } else ""
            // Values are decoded, trimmed and lowercased, so media="Screen " is accepted and
            // media="print" throws.
            if (tag == "style" && name == "media" &&
                ClipboardHtmlSanitizer.decodeEntities(attributeValue).trim().lowercase() !in setOf("", "all", "screen")) {
                throw ClipboardFormatException("Conditional clipboard stylesheets are unsupported.")
            }
            if (tag == "style" && name == "type" &&
                ClipboardHtmlSanitizer.decodeEntities(attributeValue).trim().lowercase() !in setOf("", "text/css")) {
                throw ClipboardFormatException("Conditional clipboard stylesheets are unsupported.")
            }
            if (tag == "style" && name == "scoped") {
                throw ClipboardFormatException("Conditional clipboard stylesheets are unsupported.")
            }
            // Only style and class are stored here; href is checked separately below.
            if (name == "style" || name == "class") rawAttributes[name] = ClipboardHtmlSanitizer.decodeEntities(attributeValue)
            if (name == "hidden" && tag !in ClipboardHtmlSanitizer.MEDIA_TAGS) {
                throw ClipboardFormatException("Hidden clipboard content is unsupported.")
            }
            // colspan="2" throws while colspan=" 1 " is accepted; this value is not
            // entity-decoded.
            if (tag in setOf("td", "th") && name in setOf("rowspan", "colspan") &&
                attributeValue.trim() != "1") {
                throw ClipboardFormatException("Merged clipboard table cells are unsupported.")
            }
            // The length limit is measured in UTF-8 bytes after decoding and trimming; a URL
            // without one of the three case-sensitive prefixes is dropped silently, not rejected.
            if (name == "href") {
                val href = ClipboardHtmlSanitizer.decodeEntities(attributeValue).trim()
                val hrefBytes = href.toByteArray(Charsets.UTF_8)
                if (hrefBytes.size > 2048) {
                    throw ClipboardFormatException("Clipboard URL exceeds the byte limit.")
                }
                if (href.startsWith("https://") || href.startsWith("http://") ||
                    href.startsWith("mailto:")) {
                    rawAttributes[name] = href
                }
            }
        }

        // Tags in MEDIA_TAGS add no node; the code below only moves position past them.
        if (tag in ClipboardHtmlSanitizer.MEDIA_TAGS) {
            // Void media tags and self-closing svg or math have no content to skip.
            if (isVoidElement(tag) || (selfClosing && isForeignElement(tag))) return
            // Raw-text content is skipped by searching for its closing tag; a style element's
            // rules are collected only when every open ancestor is the root or a rendered or plain
            // tag.
            if (tag in setOf("script", "style", "textarea", "title")) {
                position = skipRawText(
                    tag,
                    position,
                    tag == "style" && openElements.all {
                        it.tag == null || it.tag in ClipboardHtmlSanitizer.RENDERED_TAGS ||
                            it.tag in ClipboardHtmlSanitizer.PLAIN_TAGS
                    },
                )
                return
            }

            // Counts nested elements with the same name; position moves only when the matching
            // close is found.
            var depth = 1
            // Holds the elements open inside head, so a style is only parsed as a regular element
            // when nothing else is open there.
            val inertDepth = mutableListOf<String>()
            var cursor = position
            while (cursor < html.length) {
                val tagStart = html.indexOf('<', cursor)
                if (tagStart < 0) break
                when {
                    // CDATA is skipped whole so a '<' inside it is not read as a tag; an
                    // unterminated section ends the scan and leads to the throw below.
                    html.startsWith("<![CDATA[", tagStart) -> {
                        val cdataEnd = html.indexOf("]]>", tagStart + 9)
                        if (cdataEnd < 0) break
                        cursor = cdataEnd + 3
                    }
                    html.startsWith("<!--", tagStart) -> {
                        val commentEnd = skipComment(tagStart)
                        if (commentEnd < 0) break
                        cursor = commentEnd
                    }
                    else -> {
                        var cursor2 = tagStart + 1
                        val closingTag = html.getOrNull(cursor2) == '/'
                        if (closingTag) cursor2++
                        val nameStart = cursor2
                        while (cursor2 < html.length && html[cursor2].isSafeTagNameChar()) cursor2++
                        if (cursor2 == nameStart) {
                            // A '<' not followed by a name, as in "a < b", is text and the scan
                            // advances one character; a nameless "</", "<!" or "<?" is skipped to
                            // the next '>'.
                            if (!closingTag && html.getOrNull(tagStart + 1) != '!' &&
                                html.getOrNull(tagStart + 1) != '?') { cursor = tagStart + 1; continue }
                            val end = html.indexOf('>', cursor2)
                            if (end < 0) break
                            cursor = end + 1
                            continue
                        }

                        val embeddedTag = html.substring(nameStart, cursor2).lowercase()
                        // skipTagEnd returns the index of the '>' and whether a '/' comes directly
                        // before it.
                        val tagEnd = skipTagEnd(cursor2)
                        if (tagEnd.first < 0) break
                        if (!closingTag && embeddedTag in setOf("script", "style", "textarea", "title")) {
                            // parseElement re-reads the style element from its '<', and the scan
                            // resumes wherever that call left position.
                            if (tag == "head" && embeddedTag == "style" && inertDepth.isEmpty()) {
                                // A style directly inside head is parsed as a regular element.
                                position = tagStart
                                parseElement()
                                cursor = position
                                continue
                            } else {
                                // Keep nested/other stylesheets inert.
                                cursor = skipRawText(embeddedTag, tagEnd.first + 1, false)
                                continue
                            }
                        }
                        // A closing tag pops only when it matches the innermost tracked element,
                        // so an unmatched close is ignored; self-closing svg or math is never
                        // pushed.
                        if (tag == "head" && embeddedTag != tag && !isVoidElement(embeddedTag)) {
                            // Track the elements open inside head so a later style is only parsed at its top level.
                            if (closingTag && inertDepth.lastOrNull() == embeddedTag) {
                                inertDepth.removeAt(inertDepth.lastIndex)
                            } else if (!closingTag && (!isForeignElement(embeddedTag) || !tagEnd.second)) {
                                // The 33rd open element inside head throws.
                                if (inertDepth.size >= 32) {
                                    throw ClipboardFormatException("Clipboard inert context exceeds the depth limit.")
                                }
                                inertDepth += embeddedTag
                            }
                        }
                        // For tag "svg", "<svg><svg/></svg>" keeps depth at 1 for the self-closing
                        // inner svg and reaches 0 at the close, leaving position after its '>'.
                        if (embeddedTag == tag) {
                            if (closingTag) {
                                if (--depth == 0) { position = tagEnd.first + 1; return }
                            } else if (!isForeignElement(tag) || !tagEnd.second) depth++
                        }
                        cursor = tagEnd.first + 1
                    }
                }
            }
            // Reached when input runs out or a construct stays unterminated before the matching
            // close.
            throw ClipboardFormatException("Clipboard HTML contains an unclosed unsafe element.")
        }
        // For example "<p/>" throws while "<br/>" is accepted.
        if (selfClosing && !isVoidElement(tag)) {
            throw ClipboardFormatException("Self-closing non-void clipboard HTML is unsupported.")
        }
        // Only style and class are kept, plus href on "a" elements.
        val node = TagNode(
            tag,
            attributes = rawAttributes
                .filterKeys { it == "style" || it == "class" || (tag == "a" && it == "href") }
                .toMutableMap(),
        )
        openElements.last().children += node
        if (!selfClosing && !isVoidElement(tag)) {
            // The stack size includes the root, so at most 32 elements can be open, and pushing a
            // 33rd throws.
            if (openElements.size >= 33) {
                throw ClipboardFormatException("Clipboard HTML exceeds the depth limit.")
            }
            openElements += node
        }
    }

    /**
     * Returns an empty string when the cursor is not on a name character; callers reject that
     * case.
     */
    private fun readName(): String {
        val start = position
        while (position < html.length && html[position].isSafeTagNameChar()) position++
        return html.substring(start, position).lowercase()
    }

    /**
     * Quoted attribute values are stepped over, so a '>' inside quotes does not end the tag; -1
     * means no end was found.
     */
    private fun skipTagEnd(start: Int): Pair<Int, Boolean> {
        var p = start
        var selfClosing = false
        while (p < html.length) {
            when (html[p]) {
                '>' -> return p to selfClosing
                '/' -> { selfClosing = true; p++ }
                '=' -> {
                    p++
                    while (p < html.length && html[p].isWhitespace()) p++
                    if (p < html.length) {
                        if (html[p] == '"' || html[p] == '\'') {
                            val quote = html[p++]
                            p = html.indexOf(quote, p)
                            if (p < 0) return -1 to false
                            p++
                        } else {
                            while (p < html.length && !html[p].isWhitespace() && html[p] != '>') p++
                        }
                    }
                    selfClosing = false
                }
                else -> { selfClosing = false; p++ }
            }
        }
        return -1 to false
    }

    /**
     * start points at "<!--"; "<!-->" and "<!--->" count as complete comments, and otherwise the
     * search looks for "--" followed by '>' or "!>".
     */
    private fun skipComment(start: Int): Int {
        return when {
            html.getOrNull(start + 4) == '>' -> start + 5
            html.startsWith("->", start + 4) -> start + 6
            else -> {
                var p = start + 4
                while (p < html.length) {
                    val dash = html.indexOf("--", p)
                    if (dash < 0) break
                    when {
                        html.getOrNull(dash + 2) == '>' -> return dash + 3
                        html.startsWith("!>", dash + 2) -> return dash + 4
                        else -> p = dash + 1
                    }
                }
                -1
            }
        }
    }

    /**
     * Returns the index just past the closing tag's '>', and throws if that tag is missing or
     * malformed.
     */
    private fun skipRawText(tag: String, start: Int, harmlessStyleOnly: Boolean): Int {
        var p = start
        var close: Int
        // Skip matches such as "</styles" whose name only starts with the tag.
        do {
            close = html.indexOf("</$tag", p, ignoreCase = true)
            if (close < 0) throw ClipboardFormatException("Clipboard HTML contains an unclosed unsafe element.")
            // If a name character follows, as in "</styles", the match is a longer name and the
            // search continues from there.
            p = close + tag.length + 2
        } while (p < html.length && html[p].isSafeTagNameChar())
        val tagEnd = skipTagEnd(p)
        if (tagEnd.first < 0) throw ClipboardFormatException("Clipboard HTML contains a malformed unsafe closing tag.")
        if (harmlessStyleOnly) {
            var cssCursor = 0
            // CSS comments are stripped and HTML comment markers removed before the rules are
            // scanned.
            val css = TransferUtils.stripCssComments(html.substring(start, close))
                .replace("<!--", "").replace("-->", "")
            while (cssCursor < css.length) {
                while (cssCursor < css.length && css[cssCursor].isWhitespace()) cssCursor++
                if (cssCursor < css.length && css[cssCursor] == '@') {
                    val statementEnd = css.indexOf(';', cssCursor)
                    val block = css.indexOf('{', cssCursor)
                    if (statementEnd >= 0 && (block < 0 || statementEnd < block)) {
                        cssCursor = statementEnd + 1
                        continue
                    }
                }
                val curly = css.indexOf('{', cssCursor)
                if (curly < 0) break
                val curlyClose = css.indexOf('}', curly + 1)
                // A nested block such as "@media x { p { } }" throws because the first body
                // contains '{'.
                if (curlyClose < 0 || css.substring(curly + 1, curlyClose).contains('{')) {
                    throw ClipboardFormatException("Nested or malformed clipboard CSS is unsupported.")
                }
                val style = TransferUtils.parseClipboardStyle(css.substring(curly + 1, curlyClose))
                // Each comma-separated selector must have the form "tag", ".class" or "tag.class"
                // to become a rule.
                css.substring(cssCursor, curly).split(',').forEach { selector ->
                    val cleanSelector = selector.trim()
                    val selectorParts = cleanSelector.split('.')
                    val selectorTag = selectorParts[0]
                    val className = selectorParts.getOrNull(1)
                    if (selectorParts.size > 2 || (selectorTag.isEmpty() && className == null) ||
                        (selectorTag.isNotEmpty() && !TransferUtils.isValidIdentifier(selectorTag)) ||
                        (className != null && !TransferUtils.isValidIdentifier(className))) {
                        // Other selectors are accepted only when they add no formatting,
                        // or for at-rules and link pseudo-classes without emphasis.
                        if (style == Style(0, 0, false)) return@forEach
                        // For example "a:visited" with a non-italic style is skipped without
                        // adding a rule, while any other selector that sets formatting throws.
                        if (!style.italic && (cleanSelector.startsWith("@") || cleanSelector.indexOf(':').let { it > 0 && cleanSelector.substring(it) in setOf(":link", ":visited") && TransferUtils.isValidIdentifier(cleanSelector.substring(0, it)) })) return@forEach
                        throw ClipboardFormatException("Unsupported clipboard emphasis selector.")
                    }
                    // The limit covers all style elements together, so the 2049th rule throws.
                    if (stylesheet.rules.size >= 2048) {
                        throw ClipboardFormatException("Clipboard CSS exceeds the rule limit.")
                    }
                    stylesheet.rules += Rule(
                        tag = selectorTag.lowercase(),
                        className = className,
                        style = style,
                        specificity = (if (selectorTag.isEmpty()) 0 else 1) +
                            (if (className == null) 0 else 10),
                        order = stylesheet.rules.size,
                    )
                }
                cssCursor = curlyClose + 1
            }
        }
        return tagEnd.first + 1
    }

    private fun skipWhitespace() {
        while (position < html.length && html[position].isWhitespace()) position++
    }
}

/**
 * Only these two tags may self-close without being void.
 */
private fun isForeignElement(tag: String) = tag == "svg" || tag == "math"

/**
 * Void elements are never pushed onto a stack and may be written with "/>".
 */
private fun isVoidElement(tag: String) = tag in setOf(
    "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta",
    "param", "source", "track", "wbr",
)

/**
 * Letters and digits here include non-ASCII ones.
 */
private fun Char.isSafeTagNameChar() = isLetterOrDigit() || this == ':' || this == '_' || this == '-'

/** The rules read from the document's style elements, in document order. */
internal class ClipboardStylesheet {
    /**
     * skipRawText appends to this list during the parse, and applyStyles reads it only after
     * parsing finishes.
     */
    val rules = mutableListOf<Rule>()
}
