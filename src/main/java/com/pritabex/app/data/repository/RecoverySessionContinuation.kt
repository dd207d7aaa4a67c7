/*
 * Holds recoverForSession's saved values across suspensions: the ManualTransferRecovery instance,
 * the AuthSession and a TransferContext, with the resumed result and step label. On resume it
 * records the result, sets the sign bit of label and calls recoverForSession with null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import auth.AuthSession
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import transfer.TransferContext

/**
 * Suspension state of [ManualTransferRecovery.recoverForSession].
 */
internal class RecoverySessionContinuation(
    private val outer: ManualTransferRecovery,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ManualTransferRecovery? = null
    var session: AuthSession? = null
    var request: TransferContext? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.recoverForSession(null, this)
    }
}
