/*
 * Resumes AccountSessionRepository.buildSnapshot, passing this frame as the second argument
 * between two nulls, and returns that call's result, suspension marker included.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class RepositoryStepContinuation3(
    val repository: AccountSessionRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var state: AccountSessionRepository? = null; var value: Any? = null; var session: DeviceIdentity? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Sets the sign bit and keeps the lower bits, so label 3 becomes -2147483645.
    label = label or Int.MIN_VALUE
    return repository.buildSnapshot(null, this, null)
} }
