/*
 * Kind 0 merges the value into a WorkEnqueuer's pending result and dispatches it, kind 1 sets
 * semantic selection, and the others return an edited ClipEditorState copy.
 */
package app.clipboard2

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import app.ui.savedclips.ClipEditorState

/** Callbacks that apply a captured boolean to their argument, selected by [kind]. */
class FlagUpdater(val value: Boolean, val kind: Int) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any = when (kind) {
    // With null pending this stores value; a pending true stays true, so false never clears it.
    0 -> { val e = p1 as WorkEnqueuer; e.pendingResult = (e.pendingResult ?: value) || value; e.dispatchPending(); Unit }
    1 -> { val r = p1 as SemanticsPropertyReceiver; r.selected = value; Unit }
    2 -> (p1 as ClipEditorState).copy(isProtected = value)
    else -> (p1 as ClipEditorState).copy(isFavorite = value)
  }
}
