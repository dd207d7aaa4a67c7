package app.ui.sharedfolder

/** No computer that can browse the shared folder is online. */
object OfflineState : BrowserState {
    override fun toString(): String = "Offline"
}
