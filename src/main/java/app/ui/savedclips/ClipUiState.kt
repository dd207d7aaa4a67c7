package app.ui.savedclips

import com.pritabex.app.data.db.SavedClip

/** How long a revealed protected body stays visible before it is hidden again. */
internal const val REVEAL_AUTO_HIDE_MS = 30_000L

/**
 * The saved-clips screen: the clips, the bodies revealed by id, the open editor, the clip waiting
 * for delete confirmation, a message to show, whether an action waits for authentication, and the
 * clip shown in detail with its body.
 */
data class SavedClipsUiState(
    val clips: List<SavedClip>,
    val revealed: Map<String, String>,
    val editor: ClipEditorState?,
    val confirmDelete: SavedClip?,
    val message: String?,
    val authPending: Boolean,
    val detailClip: SavedClip?,
    val detailBody: String?,
)
