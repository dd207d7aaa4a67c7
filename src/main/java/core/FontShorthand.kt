package core

/**
 * Keywords of the CSS `font` shorthand that stand after the style, variant and weight tokens
 * (sizes, families and system fonts); the first of them ends the style tokens.
 */
object FontShorthand {
    val terminalTokens: Set<String> =
        setOf(
            "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "xxx-large",
            "smaller", "larger", "serif", "sans-serif", "monospace", "cursive", "fantasy",
            "system-ui", "caption", "icon", "menu", "message-box", "small-caption", "status-bar",
        )
}
