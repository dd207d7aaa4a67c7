package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * A folder listing; unlike Error, a device is always present.
 */
internal data class FileList(
    val device: RemoteDeviceInfo,
    val crumbs: List<Crumb>,
    val entries: List<RemoteFileEntry>,
    override val actionToken: RequestToken?,
) : BrowseResult()
