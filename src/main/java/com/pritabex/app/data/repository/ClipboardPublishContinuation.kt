/*
 * Keeps the repository, request and session of a suspended ClipboardRepository.publishWithRecovery
 * call, and re-enters that method with null arguments when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ClipboardPublishRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ClipboardPublishContinuation(
    private val repository2: ClipboardRepository,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: ClipboardRepository? = null
    var request: ClipboardPublishRequest? = null
    var session: ClipboardSessionIdentity? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // Stores the Result's inner value without unwrapping it, so a failure is not thrown here.
        // Next, state gains its sign bit while its low bits keep the step.
        result = value.value
        this.state = this.state or Int.MIN_VALUE
        return repository2.publishWithRecovery(null, null, this)
    }
}
