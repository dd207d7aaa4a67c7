/*
 * Groups five separate lazily opened stores into one value.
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
