/*
 * Browser state during a load. All fields have defaults, so LoadingState() carries no crumbs or
 * device, and tryingIndex and tryingTotal start at 0.
 */
package app.ui.sharedfolder

import com.pritabex.app.data.model.RemoteDeviceInfo

data class LoadingState(
    val crumbs: List<SharedFolderCrumb> = emptyList(),
    val device: RemoteDeviceInfo? = null,
    val tryingDeviceName: String? = null,
    val tryingIndex: Int = 0,
    val tryingTotal: Int = 0
) : BrowserState {
    override fun toString(): String =
        "Loading(crumbs=$crumbs, device=$device, tryingDeviceName=$tryingDeviceName, " +
            "tryingIndex=$tryingIndex, tryingTotal=$tryingTotal)"
}
