/*
 * Resumes BatchUploader.findAdmittedBatch. Each resume records the Result, sets the sign bit of
 * flags and calls the function again with two null arguments and this object. The batch, previous
 * and binding fields are public slots that invokeSuspend itself leaves untouched.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ManualBatchAdmissionContinuation(
    private val owner: BatchUploader,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var service: BatchUploader? = null
    var batch: ManualTransferBatchMarker? = null
    var previous: Any? = null
    var binding: ManualOwnBatchAdmittedBinding? = null
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        flags = flags or Int.MIN_VALUE
        return owner.findAdmittedBatch(null, null, this)
    }
}
