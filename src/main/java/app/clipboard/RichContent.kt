/*
 * Wraps one clipboard snapshot; its string form reads Rich(bundle=…).
 */
package app.clipboard

data class RichContent(val bundle: ClipboardSnapshot) {
    override fun toString(): String = "Rich(bundle=$bundle)"
}
