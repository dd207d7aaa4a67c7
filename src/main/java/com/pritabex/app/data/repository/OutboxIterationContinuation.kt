/*
 * Keeps the state of ManualTransferRecovery.drain across suspensions: the recovery instance, an
 * iterator and an OutboxItem are held here between resumptions. Resuming re-enters drain with a
 * null argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation for ManualTransferRecovery.drain().
@Suppress("FunctionName")
class OutboxIterationContinuation(
    val owner: ManualTransferRecovery,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    /** Mutable state resumed by the compiler state machine. */
    var queue: ManualTransferRecovery? = null
    var accum: Iterator<*>? = null
    var cachedFile: OutboxItem? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and leaves the low bits of label unchanged.
        label = label or Int.MIN_VALUE
        return owner.drain(null, this)
    }
}
