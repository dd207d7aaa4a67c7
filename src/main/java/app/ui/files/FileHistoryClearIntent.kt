/*
 * Holds a tab index and the session identity a history clear applies to.
 */
package app.ui.files

import app.clipboard3.ClipboardSessionIdentity

data class FileHistoryClearIntent(
    val tab: Int,
    val owner: ClipboardSessionIdentity
)
