/*
 * Keeps the repository and session identity across a suspension of
 * AccountSessionRepository.pollClipboard, plus the latest result and step label; invokeSuspend
 * stores the result and re-enters pollClipboard with null for its argument and itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [AccountSessionRepository.pollClipboard].
 */
internal class ContactClipboardContinuation(
    private val outer: AccountSessionRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: AccountSessionRepository? = null
    var identity: DeviceIdentity? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Only the sign bit changes, so label 2 becomes Int.MIN_VALUE + 2.
        label = label or Int.MIN_VALUE
        return outer.pollClipboard(null, this)
    }
}
