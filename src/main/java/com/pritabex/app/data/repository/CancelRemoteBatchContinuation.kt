/*
 * Holds the state of BatchUploader.cancelRemoteBatch while it is suspended. On resumption it
 * stores the outcome, marks the label as resuming and calls back into that function with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CancelRemoteBatchContinuation(
    private val owner: BatchUploader,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var caller: BatchUploader? = null
    var cursor: ManualTransferBatchMarker? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sign bit tells the suspend function that it is resuming
        this.label = this.label or Int.MIN_VALUE
        return owner.cancelRemoteBatch(null, this)
    }
}
