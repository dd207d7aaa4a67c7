package app.ui.remotefiles

import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * A folder listing; unlike ErrorState, a device is always present.
 */
data class FileListState(
    val device: RemoteDeviceInfo,
    val crumbs: List<Crumb>,
    val entries: List<BrowseEntry>,
    override val actionToken: RequestToken?,
) : BrowseResult()
