/*
 * Pairs a clipboard UI state with the session identity that owns it.
 */
package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity

internal data class AccountPresentation(
    val owner: ClipboardSessionIdentity,
    val state: ClipboardUiState
)
