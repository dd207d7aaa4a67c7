/*
 * Keeps createBatch's request and its success, failure, progress and cancel callbacks across
 * suspensions, with integer counters for attempt, batch size and index and the resumed result. The
 * callback fields are star-projected function types. Each resume stores the result, sets the sign
 * bit of label and calls createBatch again with five nulls and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualTransferBatchCreateRequest
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Suspension state of [ManualTransferUseCase.createBatch].
 */
internal class ManualTransferBatchContinuation(
    private val outer: ManualTransferUseCase,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var request: ManualTransferBatchCreateRequest? = null
    var onSuccess: Function1<*, *>? = null
    var onFailure: Function2<*, *, *>? = null
    var onProgress: Function2<*, *, *>? = null
    var onCancel: Function0<*>? = null
    var attempt: Int = 0
    var batchSize: Int = 0
    var index: Int = 0
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.createBatch(null, null, null, null, null, this)
    }
}
