/*
 * Keeps the suspended state of AccountSessionRepository.syncOwnDeviceGrants: the repository,
 * session, state, collected and element fields carry values across suspensions. Each resume stores
 * the incoming result, sets the top bit of label and re-enters syncOwnDeviceGrants with this
 * object as its continuation.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RepositoryContinuation2(
    val outer: AccountSessionRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: AccountSessionRepository? = null
    var session: ClipboardSessionIdentity? = null
    var state: Any? = null
    var collected: Serializable? = null
    var element: Any? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.syncOwnDeviceGrants(this)
    }
}
