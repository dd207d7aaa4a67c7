/*
 * Holds a suspended BatchRepository.uploadItem call. Its fields keep the repository, batch marker,
 * outbox item, a source and an int state, and resuming calls uploadItem again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.jvm.internal.ContinuationImpl

class OutboxUpdateContinuation(
    val service: BatchRepository,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var store: BatchRepository? = null
    var operation: ManualTransferBatchMarker? = null
    var item: OutboxItem? = null
    var source: Any? = null
    var state: Int = 0
    var value: Any? = null
    var flags = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Keeps the Result object itself, so a failure is not thrown at this point.
        value = result
        flags = flags or Integer.MIN_VALUE
        return service.uploadItem(null, null, this)
    }
}
