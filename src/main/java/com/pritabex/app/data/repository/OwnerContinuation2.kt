/*
 * Keeps the suspended state of ClipboardRepository.reportApplied: the repository, session, device
 * id, epoch id and timestamp persist across suspensions. On resume it stores the result, sets
 * label's top bit and re-enters reportApplied with itself.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OwnerContinuation2(
    val outer: ClipboardRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ClipboardRepository? = null
    var session: ClipboardSessionIdentity? = null
    var deviceId: String? = null
    var epochId: String? = null
    var timestamp: Long = 0
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.reportApplied(0L, null, null, this, null)
    }
}
