/*
 * Keeps the account id and AuthSessionSnapshot of a suspended
 * ManualTransferRepository.recordDownload call, and re-enters that method with null arguments when
 * resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SessionContinuation(
    private val repository2: ManualTransferRepository,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: ManualTransferRepository? = null
    var accountId: String? = null
    var session: AuthSessionSnapshot? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // The inner value is stored unwrapped, so a failed resume does not throw at this point.
        result = value.value
        this.state = this.state or Int.MIN_VALUE
        return repository2.recordDownload(null, null, null, this)
    }
}
