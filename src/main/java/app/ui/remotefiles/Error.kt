/*
 * Describes a failed browse: its message, the device if known, and crumbs to retry from.
 */
package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

internal data class ErrorState(
    val message: String,
    val device: RemoteDeviceInfo?,
    val retryCrumbs: List<Crumb>,
    override val actionToken: RequestToken?,
) : BrowseResult()
