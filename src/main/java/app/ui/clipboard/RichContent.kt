package app.ui.clipboard

import app.clipboard.ClipboardSnapshot

/**
 * A copied-content node: a rich bundle of the copied clip.
 */
internal data class RichContent(
    /** The bundled representations of the copied clip. */
    val bundle: ClipboardSnapshot,
) : ContentNode {
    /**
     * Only the bundle is printed, relying on its own toString for detail.
     */
    override fun toString(): String = "Rich(bundle=$bundle)"
}
