/*
 * Resumes ContactsRepository.consumeContactInvite. invokeSuspend saves the incoming Result and
 * sets the sign bit of signFlags. It then re-enters the function with a null first argument and
 * this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class DelegatingSuspendContinuation(
    private val owner: ContactsRepository,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var state: ContactsRepository? = null
    var key: String? = null
    var result: Any? = null
    var signFlags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        signFlags = signFlags or Int.MIN_VALUE
        return owner.consumeContactInvite(null, this)
    }
}
