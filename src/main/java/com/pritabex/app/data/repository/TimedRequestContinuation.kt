/*
 * Resumes AccountEmailVerifier.verify, passing this frame as its only argument, and returns that
 * call's result unchanged, suspension marker included.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class TimedRequestContinuation(
    val repository: AccountEmailVerifier,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: AccountEmailVerifier? = null; var identity: DeviceIdentity? = null; var timeoutMillis: Long = 0L; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Sets the sign bit, so label 0 becomes Int.MIN_VALUE.
    label = label or Int.MIN_VALUE
    return repository.verify(this)
} }
