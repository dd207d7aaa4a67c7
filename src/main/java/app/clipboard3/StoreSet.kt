/*
 * Groups five separate EncryptedStore instances into one value.
 */
package app.clipboard3

import app.storage.EncryptedStore

class StoreSet(
  val deviceKeys: EncryptedStore,
  val custody: EncryptedStore,
  val trust: EncryptedStore,
  val journal: EncryptedStore,
  val fileApproval: EncryptedStore,
)
