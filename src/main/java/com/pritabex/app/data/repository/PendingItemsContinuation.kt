/*
 * Keeps the session, owner, pending, batch and items values of a suspended
 * AccountSessionRepository.getContactTrust call, and re-enters that method with a null argument
 * when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard.ManualTransferCrypto
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PendingItemsContinuation(
    private val repository2: AccountSessionRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: AccountSessionRepository? = null
    var session: Any? = null
    var owner: Any? = null
    var pending: Any? = null
    var batch: app.clipboard.ContactKeyCustodyLoadResult? = null
    var items: Any? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // The whole Result is kept rather than its inner value. state then gains its sign bit,
        // while its low bits keep the step.
        result = value
        this.state = this.state or Int.MIN_VALUE
        return repository2.getContactTrust(null, this)
    }
}
