/*
 * Groups five separately opened encrypted stores into one value. Each is a dagger.Lazy, so none is
 * opened until the startup warm-up asks for it.
 */
package app.clipboard3

import dagger.Lazy

class StoreSet(
  val deviceKeys: Lazy<*>,
  val custody: Lazy<*>,
  val trust: Lazy<*>,
  val journal: Lazy<*>,
  val fileApproval: Lazy<*>,
)
