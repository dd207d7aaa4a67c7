/*
 * Keeps the state of a suspended BatchUploader.persistRecoveredHistory call in its fields and
 * re-enters that method when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BatchContinuation(
    private val owner: BatchUploader,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: BatchUploader? = null
    var account: ManualTransferBatchMarker? = null
    var batches: List<Any?>? = null
    var outbox: List<Any?>? = null
    var iterator: Iterator<Any?>? = null
    var collection: Collection<Any?>? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // Keeps the whole Result, so a failure stays wrapped at this point.
        result = value
        // The sign bit is set while the low bits keep the step number. The re-entry passes null
        // for all three arguments, so only the fields and result go with it.
        this.state = this.state or Int.MIN_VALUE
        return owner.persistRecoveredHistory(null, null, null, this)
    }
}
