/*
 * One breadcrumb level of a browse path: a name and its path.
 */
package app.ui.remotefiles

data class Crumb(
    val name: String,
    val path: String,
)
