package app.ui.sharedfolder

/** An action of the shared-folder browser that is still running; null when none runs. */
sealed interface SharedFolderActionStatus {
    /** The picked file [name] is being uploaded into the open folder. */
    data class Uploading(val name: String) : SharedFolderActionStatus
}
