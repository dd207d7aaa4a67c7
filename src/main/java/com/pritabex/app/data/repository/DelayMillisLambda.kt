/*
 * Wraps kotlinx.coroutines.delay in a two-argument suspend lambda whose first argument is the
 * delay in milliseconds. invoke builds a fresh copy through create, storing the delay there, and
 * runs it; the copy suspends in delay and, once resumed, finishes with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Suspends for the given number of milliseconds.
 */
internal class DelayMillisLambda(
    arity: Int,
    completion: Continuation<Any?>?,
) : SuspendLambda(arity, completion), Function2<Long, Continuation<Unit>, Any?> {
    var label: Int = 0
    var delayMillis: Long = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = DelayMillisLambda(2, completion as Continuation<Any?>)
        // Any Number is accepted and truncated to Long; a value that is not a Number throws
        // ClassCastException.
        lambda.delayMillis = (value as Number).toLong()
        return lambda
    }

    override fun invoke(p1: Long, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as DelayMillisLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label == 0) {
            result.getOrThrow()
            val millis = delayMillis
            label = 1
            // For a delay of 0 or less, delay returns at once, so this call does not suspend and
            // the lambda returns Unit within the same call.
            val delayed = (suspend { kotlinx.coroutines.delay(millis) }).startCoroutineUninterceptedOrReturn(this)
            if (delayed === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        } else {
            if (label != 1) {
                throw IllegalStateException("call to \'resume\' before \'invoke\' with coroutine")
            }
            result.getOrThrow()
        }
        return Unit
    }
}
