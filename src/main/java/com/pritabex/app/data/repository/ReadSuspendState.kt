/*
 * Holds the batch job, the step marker and the state bits for retryCancelBatch. Resuming stores
 * the result, flags the state and re-enters that method, returning its value unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of BatchUploader.retryCancelBatch.
class ReadSuspendState(
    val owner: BatchUploader,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var job: BatchUploader? = null
    var step: ManualTransferBatchMarker? = null
    var result: Result<Any?>? = null
    var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return owner.retryCancelBatch(null, this)
    }
}
