/*
 * Runs one cleanup step after a transfer is cancelled: it decides whether the failure is terminal,
 * then asks ManualTransferRepository.clearTransferFailure to clear the relay entry, suspending if
 * that call suspends. create copies every captured value into a fresh instance and invoke runs
 * that copy, so the instance invoke is called on stays at label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import auth.AppRuntimeException
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

/**
 * Clears a failed transfer after cancellation; the failure is terminal when the app cancelled it
 * or the identity is no longer active.
 */
internal class ClearTransferFailureLambda(
    private val repository: ManualTransferRepository,
    private val relayId: String,
    private val reason: String,
    private val failure: CancellationException,
    private val identity: DeviceIdentity,
    private val outcomeRef: Ref.ObjectRef<RelayOutcome?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<x7.z, Continuation<Unit>, Any?> {
    var label: Int = 0

    /**
     * The value argument is ignored; copies differ only in their completion.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ClearTransferFailureLambda(repository, relayId, reason, failure, identity, outcomeRef, completion as Continuation<Any?>)

    override fun invoke(p1: x7.z, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as ClearTransferFailureLambda).invokeSuspend(Result.success(Unit))

    /**
     * Label 0 is the first run and label 1 the resume after clearTransferFailure suspended; any
     * other label throws.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label == 0) {
            result.getOrThrow()
            val appCancelled: Boolean = failure is AppRuntimeException
            // isActive is queried only when the failure is not an AppRuntimeException, because the
            // OR stops at the first true operand.
            val terminal: Boolean = appCancelled || !repository.identityState.isActive(identity)
            // The outcome is read from the shared ref at this moment, so later writes to the ref
            // are not seen by this clear.
            val element: RelayOutcome? = outcomeRef.element
            label = 1
            val lock = ManualTransferRepository.LOCK
            val cleared = repository.clearTransferFailure(relayId, null, reason, terminal, element, this)
            if (cleared === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        } else {
            if (label != 1) {
                throw IllegalStateException("call to \'resume\' before \'invoke\' with coroutine")
            }
            // Rethrows any exception clearTransferFailure resumed with; otherwise the lambda
            // finishes with Unit.
            result.getOrThrow()
        }
        return Unit
    }
}
