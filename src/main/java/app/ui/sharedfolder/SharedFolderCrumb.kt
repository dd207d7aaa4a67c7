package app.ui.sharedfolder

/**
 * Pairs a display name with its path for one breadcrumb entry.
 */
internal data class SharedFolderCrumb(val name: String, val path: String)
