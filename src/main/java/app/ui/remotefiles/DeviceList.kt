/*
 * Holds the devices available for remote browsing and an optional action token.
 */
package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

internal data class DeviceListState(
    val devices: List<RemoteDeviceInfo>,
    override val actionToken: RequestToken?,
) : BrowseResult()
