/*
 * Failed-load browser state that keeps the error, the breadcrumbs and an optional device, so the
 * title can still show the failed path.
 */
package app.ui.sharedfolder

import com.pritabex.app.data.model.RemoteDeviceInfo

data class FailedState(
    val error: BrowserError,
    val crumbs: List<SharedFolderCrumb>,
    val device: RemoteDeviceInfo?
) : BrowserState {
    override fun toString(): String = "Failed(error=$error, crumbs=$crumbs, device=$device)"
}
