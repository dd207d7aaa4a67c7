/*
 * Name and path of one step; a list of these locates a folder for fetchListing.
 */
package app.ui.sharedfolder

data class SharedFolderCrumb(val name: String, val path: String)
