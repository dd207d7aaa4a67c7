/*
 * Reads the premium status once a session is passed in, then either marks the listing as NeedsPro
 * or starts immediate device polling. When polling starts on a confirmed non-premium status, the
 * callback runs first, then usage is tracked, then devices are polled.
 */
package app.ui.sharedfolder

import app.clipboard3.AuthSessionSnapshot

internal class ConnectWithCallbackLambda(
  val manager: BrowseViewModel,
  val callback: (() -> Unit)?,
  val variant: Int,
) : suspend (AuthSessionSnapshot) -> Unit {
  override suspend fun invoke(session: AuthSessionSnapshot) {
    val isPremiumAsync = manager.driver.fetchIsPremium()
    // Variant 0 only connects when premium is known to be false; the others also connect when it is unknown.
    if (variant == 0) {
      if (isPremiumAsync == false) {
        callback?.invoke()
        manager.driver.trackSharedFolderUsage()
        manager.pollDevices(session, immediate = true)
      } else {
        // For variant 0, both true and unknown (null) status end here.
        manager.listingState.value = NeedsPro
      }
    } else {
      when (isPremiumAsync) {
        true -> manager.listingState.value = NeedsPro
        false -> {
          callback?.invoke()
          manager.driver.trackSharedFolderUsage()
          manager.pollDevices(session, immediate = true)
        }

        // Unknown status skips the callback but still tracks usage and polls.
        null -> {
          manager.driver.trackSharedFolderUsage()
          manager.pollDevices(session, immediate = true)
        }
      }
    }
  }
}
