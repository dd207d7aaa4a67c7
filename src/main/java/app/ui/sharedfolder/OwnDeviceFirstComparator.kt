/*
 * Sorts devices whose isOwnDevice is true ahead of the rest.
 */
package app.ui.sharedfolder

import com.pritabex.app.data.model.RemoteDeviceInfo

internal class OwnDeviceFirstComparator : Comparator<RemoteDeviceInfo> {
  override fun compare(a: RemoteDeviceInfo, b: RemoteDeviceInfo): Int {
    // Arguments are swapped so true sorts first, and null counts as false.
    return (b.isOwnDevice == true).compareTo(a.isOwnDevice == true)
  }
}
