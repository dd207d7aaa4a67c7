/*
 * Keeps the state of BatchUploader.upload while it is suspended: the uploader, a
 * ManualTransferBatchMarker, a shared BooleanRef, the last resumed value and the resume label.
 * Resuming re-enters upload with null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
class BooleanFlagContinuation(
    val owner: BatchUploader,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var uploader: BatchUploader? = null
    var store: ManualTransferBatchMarker? = null
    var session: Ref.BooleanRef? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and leaves the resume point in the low bits as stored.
        label = label or Int.MIN_VALUE
        return owner.upload(null, null, this)
    }
}
