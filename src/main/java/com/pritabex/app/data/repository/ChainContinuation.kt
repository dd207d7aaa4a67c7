/*
 * Keeps the state of a suspended owner.failCancellation call between resumptions. The suppression
 * lets it extend the internal ContinuationImpl and read Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ChainContinuation(
    @JvmField val owner: BatchUploader,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var chain: BatchUploader? = null

    @JvmField var link: ManualTransferBatchMarker? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit is set and the resume point is kept: label 1 becomes Int.MIN_VALUE + 1.
        this.label = label or Int.MIN_VALUE
        return owner.failCancellation(null, null, this)
    }
}
