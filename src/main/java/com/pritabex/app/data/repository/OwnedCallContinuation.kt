/*
 * Resumes the static uploadPart. It passes the owning uploader first, nulls and zero for the
 * middle arguments, and this object last. Only the last result and the label are kept here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation for [ClipboardFileUploader.uploadPart]. */
class OwnedCallContinuation(
    val owner: ClipboardFileUploader,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        val outcome = ClipboardFileUploader.uploadPart(owner, null, null, null, 0, null, null, this)
        // A non-suspended outcome is wrapped in a Result. The suspension marker is returned as is.
        return if (outcome === COROUTINE_SUSPENDED) outcome else Result<Any?>(outcome)
    }
}
