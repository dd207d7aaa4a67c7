/*
 * Holds the resume state for ContactsRepository.executeApiCall. On each resume it stores the
 * incoming result, sets the top bit of label and calls executeApiCall again with itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class DelegateContinuation(
    val outer: ContactsRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ContactsRepository? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.executeApiCall(null, this)
    }
}
