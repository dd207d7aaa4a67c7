/*
 * Implements every ForegroundSession callback by kind. Kind 2 attaches the session's listener and
 * kind 0 detaches it; each checks active so neither runs twice. Kind 1 is that listener, and it
 * reruns the work as kind 3 under the store's lock. Kind 3 matches the foreground lease to the
 * current auth state, all under runtimeLock.
 */
package app.clipboard2

/** Callbacks that attach, detach and refresh the foreground transfer of a [ForegroundSession]. */
class ForegroundAction(val owner: ForegroundSession, val kind: Int) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 ->
        if (owner.active) {
          owner.tokenStore.removeListener(owner.foregroundAction)
          owner.active = false
        }
      1 ->
        owner.tokenStore.runLocked(ForegroundAction(owner, 3))
      2 ->
        if (!owner.active) {
          owner.tokenStore.addListener(owner.foregroundAction)
          owner.active = true
        }
      else -> {
        // Does nothing once kind 0 has detached the session.
        if (!owner.active) return
        // If deriving the owner throws, it is handled as no owner, so all leases are dropped.
        val foregroundOwnerSnapshot =
          runCatching { ForegroundTransferOwner.of(owner.tokenStore.authState) }.getOrNull()
        synchronized(owner.runtimeLock) {
          try {
            if (foregroundOwnerSnapshot == null) {
              synchronized(owner.registry) { owner.registry.lease = null }
              val holder = owner.runtime
              val runtime = holder.activeLease
              holder.activeLease = null
              if (runtime != null) owner.removeForeground()
            } else {
              // With a known owner, only leases held by that owner are released, and the
              // foreground stops only if the active lease was theirs.
              owner.registry.releaseByOwner(foregroundOwnerSnapshot)
              val holder = owner.runtime
              if (holder.activeLease?.owner == foregroundOwnerSnapshot) {
                holder.activeLease = null
                owner.removeForeground()
              }
            }
          } catch (e: Exception) {
            synchronized(owner.registry) { owner.registry.lease = null }
            owner.runtime.activeLease = null
            runCatching { owner.removeForeground() }
            runCatching { owner.reportFailure() }
          }
        }
      }
    }
  }
}
