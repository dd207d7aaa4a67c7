/*
 * Resumes ManualTransferRepository.runManualTransfer while holding only the delivered result and
 * the step number, with no saved locals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class HelperContinuation(
    private val repository: ManualTransferRepository,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // The inner value is stored unwrapped, so a failure does not throw here.
        result = value.value
        this.state = this.state or Int.MIN_VALUE
        return repository.runManualTransfer(null, null, null, this)
    }
}
