/*
 * Keeps the resume point, the last result and the state bits for fetchOnIo. On resumption it
 * re-enters that method and returns either the suspension marker or the finished value wrapped in
 * a Result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of ManualTransferRepository.fetchOnIo; a finished call hands its value back boxed as a Result.
class BoxResultContinuation(
    val repository: ManualTransferRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Result<Any?>? = null
    var stateFlags = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit while keeping the lower bits, which hold the resume point.
        this.stateFlags = this.stateFlags or Int.MIN_VALUE
        val value = repository.fetchOnIo(
            request = null,
            emitEmptyOnFailure = false,
            continuation = this,
        )
        if (value === COROUTINE_SUSPENDED) {
            return value
        }
        return Result.success(value)
    }
}
