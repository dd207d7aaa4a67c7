/*
 * Keeps the session, device identity and refreshing flag of attemptKeyRelease across suspensions.
 * Resuming records the result, sets the sign bit of the label without clearing the resume point,
 * and calls attemptKeyRelease again with false, passing its return value straight back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of AccountSessionRepository.attemptKeyRelease.
class ResumeContinuation(
    val owner: AccountSessionRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var session: AccountSessionRepository? = null
    var request: DeviceIdentity? = null
    var refreshing = false
    var result: Result<Any?>? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return owner.attemptKeyRelease(false, this)
    }
}
