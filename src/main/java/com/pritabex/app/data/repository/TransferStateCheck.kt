/*
 * A Boolean check that compares a marker's ownerScope with localStore's current owner key.
 */
package com.pritabex.app.data.repository

class TransferStateCheck(
    val repository: BatchRepository,
    val target: ManualTransferBatchMarker,
    val kind: Int
) : () -> Boolean { constructor(target: ManualTransferBatchMarker, repository: BatchRepository) : this(repository, target, 0); override fun invoke(): Boolean { return when (kind) {
    // Kind 0, which the secondary constructor picks, is true on a mismatch, while other kinds are
    // true on a match.
    0 ->     target.ownerScope != repository.localStore.currentOwnerKey()
    else ->     repository.localStore.currentOwnerKey() == target.ownerScope
} } }
