/*
 * Saves recoverPending's working values, two untyped slots, a string key and the recovery
 * instance, across suspensions with the resumed result and step label. recoverPending takes only a
 * continuation, so a resume passes just this object back into it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ManualTransferRecovery.recoverPending].
 */
internal class RelayContinuation(
    private val outer: ManualTransferRecovery,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var first: Any? = null
    var second: Any? = null
    var key: String? = null
    var state: ManualTransferRecovery? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.recoverPending(this)
    }
}
