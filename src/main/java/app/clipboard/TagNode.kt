/*
 * Holds one tree node: an optional tag or text, attributes, a mutable list of child nodes and a
 * replaceable style.
 */
package app.clipboard

data class TagNode(
    val tag: String?,
    val text: String? = null,
    val attributes: Map<String, String> = LinkedHashMap(),
    val children: ArrayList<TagNode> = ArrayList(),
    var style: Style = Style(0, 0, false),
) {
    override fun toString(): String =
        "Node(tag=$tag, text=$text, attributes=$attributes, children=$children, style=$style)"
}
