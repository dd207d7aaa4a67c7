/*
 * Checks whether the local store's current owner key still equals the batch marker's owner scope.
 */
package com.pritabex.app.data.repository

private class ValueEqualityCheck(private val repository: BatchUploader, private val target: ManualTransferBatchMarker, private val kind: Int) : () -> Boolean {
    /**
     * Every kind value, unknown ones included, runs the same comparison, so kind never changes the
     * result.
     */
    override fun invoke() = when(kind) {
        0 -> repository.localStore.currentOwnerKey() == target.ownerScope
        1 -> repository.localStore.currentOwnerKey() == target.ownerScope
        2 -> repository.localStore.currentOwnerKey() == target.ownerScope
        else -> repository.localStore.currentOwnerKey() == target.ownerScope
    }
}
