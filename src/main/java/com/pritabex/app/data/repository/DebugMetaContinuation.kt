@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import io.sentry.internal.debugmeta.c_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Saves the locals of ApiResponseHelpers.importGrantGuarded across a suspension.
 */
internal class DebugMetaContinuation(
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var debugMeta: c_2? = null
    var callback: Function1<*, *>? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend function that it is resuming
        this.label = this.label or Int.MIN_VALUE
        // Null arguments with this frame resume the pending call rather than start a new one.
        return ApiResponseHelpers.importGrantGuarded(null, null, null, this)
    }
}
