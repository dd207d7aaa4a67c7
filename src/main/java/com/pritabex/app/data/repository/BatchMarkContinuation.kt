/*
 * Keeps a ManualTransferBatchMarker across suspensions of BatchRepository.mark, with the resumed
 * result and step label, and each resume re-enters mark with null and itself. The suppressed
 * checks let it extend ContinuationImpl, which the standard library keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [BatchRepository.mark].
 */
internal class BatchMarkContinuation(
    private val outer: BatchRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: ManualTransferBatchMarker? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.mark(null, this)
    }
}
