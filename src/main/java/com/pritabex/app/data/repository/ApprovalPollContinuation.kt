/*
 * Resumes pollApprovalDecision. invokeSuspend stores the whole incoming Result in result and sets
 * the sign bit of flags. It then calls the function again with null for its three other arguments
 * and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ApprovalPollContinuation(completion: Continuation<Any?>) : ContinuationImpl(completion) {
    var block: ((Any?) -> Any?)? = null
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        flags = flags or Int.MIN_VALUE
        return pollApprovalDecision(null, null, null, this)
    }
}
