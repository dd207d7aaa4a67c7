package app.ui.clipboard

/** A copied-content node: plain text. */
internal data class TextContent(val value: String) : ContentNode {
    /**
     * The full copied text appears in toString, so any log of this node contains it.
     */
    override fun toString(): String = "Text(value=$value)"
}
