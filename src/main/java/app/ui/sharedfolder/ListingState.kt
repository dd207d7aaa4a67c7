/*
 * Browser state for a loaded folder, holding its device, its breadcrumb path and its entries.
 * EntryClickAction checks each tap against these entries.
 */
package app.ui.sharedfolder

import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo

data class ListingState(
    val device: RemoteDeviceInfo,
    val crumbs: List<SharedFolderCrumb>,
    val entries: List<BrowseEntry>
) : BrowserState {
    override fun toString(): String = "Listing(device=$device, crumbs=$crumbs, entries=$entries)"
}
