/*
 * Carries ManualTransferRepository.submit's saved values across suspensions: an untyped state, two
 * untyped slots, the relay id and a TransferContext, plus the resumed result and step label. Each
 * resume stores the result, sets the sign bit of label and calls submit with two nulls and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import transfer.TransferContext

/**
 * Suspension state of [ManualTransferRepository.submit].
 */
internal class OutboxSubmitContinuation(
    private val outer: ManualTransferRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: Any? = null
    var first: Any? = null
    var second: Any? = null
    var relayId: String? = null
    var transferContext: TransferContext? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.submit(null, null, this)
    }
}
