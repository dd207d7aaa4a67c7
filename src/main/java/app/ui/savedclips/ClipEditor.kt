package app.ui.savedclips

/**
 * openEditor always builds this with a null id. An existing clip's editor carries its id.
 */
data class ClipEditor(
    val id: String?,
    val title: String,
    val body: String,
    val isProtected: Boolean,
    val isFavorite: Boolean,
)
