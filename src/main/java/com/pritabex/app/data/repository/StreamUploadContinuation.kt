/*
 * Resumes repository.uploadStream. invokeSuspend records the Result and sets the sign bit of
 * flags. It then passes null for the ordinary arguments, false for the flag and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import java.io.InputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StreamUploadContinuation(
    private val repository: ManualTransferRepository,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var stream: InputStream? = null
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        flags = flags or Int.MIN_VALUE
        val outcome = repository.uploadStream(null, null, null, null, null, null, false, null, null, null, this)
        // A suspension marker passes straight through, and any other outcome is returned wrapped
        // in Result.success.
        return if (outcome === COROUTINE_SUSPENDED) outcome else Result.success(outcome)
    }
}
