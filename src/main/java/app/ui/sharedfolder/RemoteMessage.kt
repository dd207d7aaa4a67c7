/*
 * Browser error carrying message text, printed as Remote(message=...).
 */
package app.ui.sharedfolder

public data class RemoteMessage(val message: String) : BrowserError {
  override fun toString(): String = "Remote(message=$message)"
}
