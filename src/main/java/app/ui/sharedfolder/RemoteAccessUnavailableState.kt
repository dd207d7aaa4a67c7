package app.ui.sharedfolder

/** A desktop of the account is online, but none of them has remote access to the folder on. */
object RemoteAccessUnavailableState : BrowserState {
    override fun toString(): String = "RemoteAccessUnavailable"
}
