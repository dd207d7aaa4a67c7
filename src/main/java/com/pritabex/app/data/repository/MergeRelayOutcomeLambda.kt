/*
 * Writes a relay outcome into the outbox as a single-step suspend lambda. It first requires the
 * identity from the session store, then encodes the outcome held in the shared ref and passes it
 * with the relay id to OutboxDao.mergeRelayOutcome. The lambda returns whatever that merge
 * returns, either at once or after resuming at label 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import com.pritabex.app.data.db.OutboxDao
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

/**
 * Marks the identity as used and stores the encoded relay outcome in the outbox.
 */
internal class MergeRelayOutcomeLambda(
    private val repository: ManualTransferRepository,
    private val identity: DeviceIdentity,
    private val relayId: String,
    private val outcomeRef: Ref.ObjectRef<RelayOutcome?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Unit>, Any?> {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        MergeRelayOutcomeLambda(repository, identity, relayId, outcomeRef, completion as Continuation<Any?>)

    override fun invoke(completion: Continuation<Unit>): Any? =
        (create(completion) as MergeRelayOutcomeLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label == 0) {
            result.getOrThrow()
            // This runs before the outcome is read, so if requireIdentity throws, the outbox is
            // not touched.
            repository.sessionStore.requireIdentity(identity)
            val dao: OutboxDao = repository.outboxDao
            // A null outcome throws IllegalStateException here, before label moves to 1.
            val encodedOutcome: String = checkNotNull(outcomeRef.element).statusToString()
            label = 1
            val merged: Any? = (suspend { dao.mergeRelayOutcome(relayId, encodedOutcome) }).startCoroutineUninterceptedOrReturn(this)
            if (merged === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            return merged
        } else if (label == 1) {
            return result.getOrThrow()
        } else {
            throw IllegalStateException("call to \'resume\' before \'invoke\' with coroutine")
        }
    }
}
