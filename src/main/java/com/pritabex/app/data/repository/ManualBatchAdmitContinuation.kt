/*
 * Holds a suspended confirmCancellation call on a BatchUploader. Its fields keep the batch marker,
 * its items and the admitted binding, and resuming calls confirmCancellation again with this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ManualBatchAdmitContinuation(
    val service: BatchUploader,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var owner: BatchUploader? = null
    var operation: ManualTransferBatchMarker? = null
    var items: List<*>? = null
    var binding: ManualOwnBatchAdmittedBinding? = null
    var result: Any? = null
    var flags = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores the whole Result, failure included, rather than its unwrapped value.
        this.result = result
        flags = flags or Integer.MIN_VALUE
        return service.confirmCancellation(null, this)
    }
}
