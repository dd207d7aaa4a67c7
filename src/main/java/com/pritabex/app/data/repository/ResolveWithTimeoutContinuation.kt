/*
 * Holds the suspended state of FileShareRepository.resolveWithTimeout: the account, the link list
 * and a Ref.ObjectRef, which is a mutable holder that lambdas can share with the function body.
 * invokeSuspend stores the result, sets label's sign bit and re-enters resolveWithTimeout with
 * null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import account.ClipboardAccount
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class ResolveWithTimeoutContinuation(
    val fileShareRepository: FileShareRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var shareRepo: FileShareRepository? = null
    var session: ClipboardAccount? = null
    var links: List<*>? = null
    var pending: Ref.ObjectRef<*>? = null
    var label: Int = 0
    var result: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return fileShareRepository.resolveWithTimeout(null, null, null, null, this)
    }
}
