/*
 * Resets selection state held in Compose MutableState objects when clear() is called. Which reset
 * runs depends on the secondary constructor used, since each constructor fixes both the mode and
 * what target holds.
 */
package app.ui.clipboard

import androidx.compose.runtime.MutableState

import app.clipboard3.ClipboardSessionIdentity
import app.ui.contacts.ExploringFolderTarget

internal class ClearSelectionEffect private constructor(
    private val mode: Int,
    private val disabledByFreezingContent: Boolean,
    private val state: MutableState<Any?>,
    private val target: Any?
) {
    /**
     * Mode 1: target is the session, and clear() nulls state unless state still points at a folder
     * whose owner equals that session.
     */
    constructor(
        session: ClipboardSessionIdentity?,
        disabledByFreezingContent: Boolean,
        state: MutableState<Any?>
    ) : this(1, disabledByFreezingContent, state, session)

    /**
     * Mode 0: target is a second state, and clear() sets both states to false, but only when
     * disabledByFreezingContent is true.
     */
    constructor(
        disabledByFreezingContent: Boolean,
        state: MutableState<Any?>,
        otherState: MutableState<Any?>
    ) : this(0, disabledByFreezingContent, state, otherState)

    @Suppress("UNCHECKED_CAST")
    suspend fun clear() {
        when (mode) {
            0 -> {
                if (disabledByFreezingContent) {
                    state.value = false
                    (target as MutableState<Any?>).value = false
                }
            }
            else -> {
                // In this mode the cast requires state to hold an ExploringFolderTarget or null.
                val currentState = state.value as ExploringFolderTarget?
                val keepState = currentState != null &&
                    !disabledByFreezingContent &&
                    target != null &&
                    currentState.owner == target
                if (!keepState) {
                    state.value = null
                }
            }
        }
    }
}
