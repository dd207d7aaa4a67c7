/*
 * Saves the ManualTransferE2eRepository and an e2e state item across a suspension of loadState,
 * along with the resumed result and step label; each resume records the result, sets the sign bit
 * of label and calls loadState with two nulls and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ManualTransferE2eRepository.loadState].
 */
internal class E2eStateContinuation(
    private val outer: ManualTransferE2eRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: ManualTransferE2eRepository? = null
    var item: ManualTransferE2eState? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.loadState(null, null, this)
    }
}
