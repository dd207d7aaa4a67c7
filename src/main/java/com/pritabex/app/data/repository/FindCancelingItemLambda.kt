/*
 * Finds the first pending bundle whose clientBatchId matches target.element's and whose state is
 * canceling. It returns null if there is none.
 */
package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref

class FindCancelingItemLambda(
    val store: BatchRepository,
    val target: Ref.ObjectRef<ManualTransferBatchMarker>
) {
    /**
     * target.element is read at call time.
     */
    suspend operator fun invoke(): ManualTransferBatchMarker? = store.pendingBundles().firstOrNull {
        it.clientBatchId == target.element.clientBatchId && it.state == "canceling"
    }
}
