/*
 * Wraps cached target devices as a continuation; toString prints Choose(targets=...).
 */
package app.clipboard2

import com.pritabex.app.data.db.CachedDevice

data class ChooseInput(val targets: List<CachedDevice>) : ResolveParticipantContinuation {
  override fun toString(): String = "Choose(targets=$targets)"
}
