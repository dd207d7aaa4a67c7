/*
 * Polls devices with the passed session, immediately for every variant except 1.
 */
package app.ui.sharedfolder

import app.clipboard3.AuthSessionSnapshot

internal class UpdateStateLambda(
  val manager: BrowseViewModel,
  val variant: Int,
) : suspend (AuthSessionSnapshot) -> Unit {
  override suspend fun invoke(session: AuthSessionSnapshot) {
    manager.pollDevices(session, immediate = variant != 1)
  }
}
