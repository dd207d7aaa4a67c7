/*
 * Resumes the upload flow inside deleteBundleFiles. Each resume stores the incoming result, sets
 * the top bit of label, and calls deleteBundleFiles again with null and this object, which holds
 * caller, request, result and label between suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ManualOutboxCallContinuation(
    val uploader: BatchUploader,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var caller: BatchUploader? = null
    var request: ManualTransferBatchMarker? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return uploader.deleteBundleFiles(null, this)
    }
}
