/*
 * Runs one of six one-shot suspend calls, chosen by kind: an end-to-end clipboard policy fetch, a
 * serialized clipboard publish, two outbox item reads, a quota fetch and an email verification
 * sync. create builds a copy with the same target and kind for a new completion, and invoke starts
 * that copy. invokeSuspend moves state from 0 to 1 and starts the call with itself as the
 * completion. If the call suspends, its later resume re-enters invokeSuspend with state 1 and
 * returns the delivered value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.pritabex.app.data.repository

import com.pritabex.app.MainActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import app.clipboard3.ClipboardSessionIdentity
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class ClipboardCallback(
    private val target: Any,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    /**
     * 0 before the call starts and 1 after it; invokeSuspend rejects any other value.
     */
    private var state: Int = 0

    /**
     * kind decides how target is cast, so a target of the wrong type for its kind throws
     * ClassCastException. Every kind above 4 is treated as a MainActivity.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> ClipboardCallback(target as ClipboardE2eRepository, completion as Continuation<Any?>, 0)
            1 -> ClipboardCallback(target as ClipboardRepository, completion as Continuation<Any?>, 1)
            2 -> ClipboardCallback(target as BatchUploader, completion as Continuation<Any?>, 2)
            3 -> ClipboardCallback(target as BatchRepository, completion as Continuation<Any?>, 3)
            4 -> ClipboardCallback(target as TransferScope, completion as Continuation<Any?>, 4)
            else -> ClipboardCallback(target as MainActivity, completion as Continuation<Any?>, 5)
        } as Continuation<Unit>
    }

    /**
     * Starts a fresh copy, not this instance. The success of Unit lets the first getOrThrow pass.
     */
    override fun invoke(completion: Continuation<Any?>): Any? {
        return (create(completion) as ClipboardCallback).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed resume rethrows here before any branch runs.
        val value = result.getOrThrow()
        when (kind) {
            0 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return value
                }
                val repository = target as ClipboardE2eRepository
                state = 1
                // Returns COROUTINE_SUSPENDED, or the policy itself if the call finished without
                // suspending.
                return (suspend { repository.api.getClipboardE2ePolicy() }).startCoroutineUninterceptedOrReturn(this)
            }

            1 -> {
                val repository = target as ClipboardRepository
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // When the call suspended, its result arrives here. A null attempt becomes a
                    // TransientFailure with reasonCode session_expired, the same as on the direct
                    // path below.
                    return (value as ClipboardPublishAttempt?)
                        ?: ClipboardPublishAttempt(
                            null,
                            PublishDisposition.TransientFailure,
                            reasonCode = "session_expired",
                        )
                }
                // Set before starting, so a resume from the serialized task takes the state 1 path
                // above.
                state = 1
                val result =
                    (suspend { repository.tokenStore.runSerialized(
                        RepositoryTaskLambda(repository, null, 1) as suspend (ClipboardSessionIdentity) -> Any?,
                    ) }).startCoroutineUninterceptedOrReturn(this)
                // The marker must be returned untouched, because casting it to
                // ClipboardPublishAttempt would throw.
                if (result === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return (result as ClipboardPublishAttempt?)
                    ?: ClipboardPublishAttempt(
                        null,
                        PublishDisposition.TransientFailure,
                        reasonCode = "session_expired",
                    )
            }

            2 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return value
                }
                val repository = target as BatchUploader
                state = 1
                // Same outbox read as kind 3, but through a BatchUploader's outboxDao.
                return (suspend { repository.outboxDao.getAllBatchItems() }).startCoroutineUninterceptedOrReturn(this)
            }

            3 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return value
                }
                val repository = target as BatchRepository
                state = 1
                return (suspend { repository.outboxDao.getAllBatchItems() }).startCoroutineUninterceptedOrReturn(this)
            }

            4 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return value
                }
                val scope = target as TransferScope
                state = 1
                // Passes the scope's identity to getMeQuota and returns the quota unchanged.
                return (suspend { scope.api.getMeQuota(scope.identity) }).startCoroutineUninterceptedOrReturn(this)
            }

            else -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return value
                }
                val activity = target as MainActivity
                state = 1
                // The sync result, or the suspended marker, is returned as is.
                return (suspend { activity.accountProfileRefresher.syncEmailVerification() }).startCoroutineUninterceptedOrReturn(this)
            }
        }
    }
}
