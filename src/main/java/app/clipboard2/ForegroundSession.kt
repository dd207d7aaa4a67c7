package app.clipboard2

import app.clipboard3.SessionStore

class ForegroundSession(
  val tokenStore: SessionStore,
  val registry: ForegroundTransferHolder,
  val runtime: ComponentHolder,
  val runtimeLock: Any,
  val removeForeground: () -> Unit,
  val reportFailure: () -> Unit,
) : AutoCloseable {
  var active = false

  /**
   * Store notifications run this action, which refreshes under the store lock.
   */
  val foregroundAction = ForegroundAction(this, 1)

  /** Attaches to the store's notifications; the service calls it inside the exclusive section. */
  fun resume() {
    ForegroundAction(this, 2).invoke()
  }

  override fun close() {
    // A second close does nothing because active is already false.
    tokenStore.runLocked(ForegroundAction(this, 0))
  }
}
