/*
 * Resumes batch-state marking. Each resume stores the incoming result, sets the top bit of label,
 * and calls markBatchState again with three nulls and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SyncCallContinuation(
    val repository: BatchRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return repository.markBatchState(null, null, null, this)
    }
}
