package app.ui.clipboard

import androidx.compose.runtime.MutableIntState
import app.ui.savedclips.SavedClipsViewModel

/**
 * Hands the submitted text to [target] and moves [stateHolder] to page 2.
 */
internal class TextSubmitLambda(
    private val target: SavedClipsViewModel,
    private val stateHolder: MutableIntState,
    val mode: Int,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Both branches do the same thing: open the saved-clip editor with the text, then switch to page 2. mode never
        // changes the outcome.
        when (mode) {
            0 -> {
                target.openEditor(p1)
                stateHolder.intValue = 2
            }
            else -> {
                target.openEditor(p1)
                stateHolder.intValue = 2
            }
        }
    }
}
