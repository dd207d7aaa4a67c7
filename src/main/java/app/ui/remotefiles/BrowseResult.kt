package app.ui.remotefiles

/**
 * What the remote browser shows: devices loading, the device list, a folder listing or a failure.
 * actionToken ties a result to the request that produced it.
 */
sealed class BrowseResult {
    abstract val actionToken: RequestToken?

    /** The device list is being loaded; there is nothing to act on yet. */
    data object DeviceLoadingResult : BrowseResult() {
        override val actionToken: RequestToken? get() = null
    }
}
