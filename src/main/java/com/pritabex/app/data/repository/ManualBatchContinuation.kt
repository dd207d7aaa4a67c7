/*
 * Resumes BatchUploader.syncCommittedBatches. Each resumption stores the raw outcome, sets label's
 * sign bit, and then re-enters that method with this frame as its only argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualTransferBatchPageV2
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class ManualBatchContinuation(
    val repository: BatchUploader,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: BatchUploader? = null; var source: Any? = null; var items: Collection<*>? = null; var current: Any? = null; var key: Any? = null; var seen: Set<*>? = null; var resultRef: Ref.ObjectRef<*>? = null; var helper: ManualBatchSyncEntry? = null; var page: ManualTransferBatchPageV2? = null; var iterator: Iterator<*>? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // For example, label 2 becomes Int.MIN_VALUE + 2, that is -2147483646.
    label = label or Int.MIN_VALUE
    // The suspension marker or any finished value goes back unchanged.
    return repository.syncCommittedBatches(this)
} }
