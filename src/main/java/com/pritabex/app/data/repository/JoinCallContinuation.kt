/*
 * Holds a FileApprovalJoin, the resumed result and the step label for
 * ApiResponseHelpers.discardGrantIfRequestGone. It needs no outer instance because that helper is
 * called on the object directly, with four nulls and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ApiResponseHelpers.discardGrantIfRequestGone].
 */
internal class JoinCallContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var state: FileApprovalJoin? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return ApiResponseHelpers.discardGrantIfRequestGone(null, null, null, null, this)
    }
}
