/*
 * Holds only the resumed result and the step label for BatchRepository.lookup; each resume saves
 * the result and calls lookup again with null and this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [BatchRepository.lookup].
 */
internal class BatchLookupContinuation(
    private val outer: BatchRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Only the sign bit is set, so label 1 becomes Int.MIN_VALUE + 1 and the low bits still
        // hold the step.
        label = label or Int.MIN_VALUE
        return outer.lookup(null, this)
    }
}
