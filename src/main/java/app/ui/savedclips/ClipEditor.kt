package app.ui.savedclips

/**
 * openEditor always builds this with a null id. An existing clip's editor carries its id.
 */
data class ClipEditorState(
    val id: String?,
    val title: String,
    val body: String,
    val isProtected: Boolean,
    val isFavorite: Boolean,
) {
    /** A protected clip needs a title; saveClip refuses a blank one. */
    val titleError: Boolean
        get() = isProtected && title.isBlank()
}
