/*
 * Stores each resume result and sets a flag bit, then calls repairSession with force false and
 * passes itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Re-invokes repairSession(force=false) when resumed.
 */
class ResumeContinuation2(
    val outer: AccountSessionRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    /**
     * Holds the Result object from the latest resume, not its unwrapped value.
     */
    var lastResult: Any? = null
    var resumeFlags: Int = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        lastResult = result
        // ORing Int.MIN_VALUE sets only the highest bit and keeps the other bits.
        resumeFlags = resumeFlags or Int.MIN_VALUE
        return outer.repairSession(false, this)
    }
}
