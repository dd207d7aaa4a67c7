package app.ui.sharedfolder

import com.pritabex.app.data.model.RemoteDeviceInfo
import app.clipboard3.AuthSessionSnapshot

internal class DeviceSyncLambda(
  val manager: BrowseViewModel,
  val deviceInfo: RemoteDeviceInfo,
  val crumbs: List<SharedFolderCrumb>,
) : suspend (AuthSessionSnapshot) -> Unit {
  /**
   * Holds the device and the crumbs of the folder so that the listing fetch can run once a session is
   * passed in.
   */
  override suspend fun invoke(session: AuthSessionSnapshot) {
    manager.fetchListing(session, deviceInfo, crumbs)
  }
}
