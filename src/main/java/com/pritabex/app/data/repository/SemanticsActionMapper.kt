/*
 * Acts as a one-argument function whose kind picks how value is used: as an equality test, as a
 * Compose semantics description, or as a text field on a copied UI state.
 */
package com.pritabex.app.data.repository

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import app.ui.clipboard.ClipboardUiState
import com.pritabex.app.data.model.ClipboardRecentApply
import kotlin.jvm.functions.Function1
import app.ui.savedclips.ClipEditorState

class SemanticsActionMapper(
    val value: String,
    val kind: Int
) : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? { return when (kind) {
    0 ->     (item as Pair<*, *>).first == value
    1 ->     (item as ClipboardRecentApply).receiverDeviceId == value
    // Kinds 2 and 7 set stateDescription, while unmatched kinds such as 4, 5 or 6 set
    // contentDescription.
    2, 7 -> { val s = item as SemanticsPropertyReceiver; s.stateDescription = value; Unit }
    // Returns a copy and leaves the input state unchanged.
    3 ->     (item as ClipboardUiState).copy(statusMessage = value)
    8 ->     (item as ClipEditorState).copy(title = value)
    9 ->     (item as ClipEditorState).copy(body = value)
    else -> { val s = item as SemanticsPropertyReceiver; s.contentDescription = value; Unit }
} } }
