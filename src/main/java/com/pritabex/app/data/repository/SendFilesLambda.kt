/*
 * Runs a file send as a two-argument suspend lambda. It calls j0 on the session when one is given,
 * hands a SendFilesTask wrapped in a SuspendTask to s0 on the coordinator's tokenStore, and maps
 * the outcome to a Result. Every outcome, thrown exceptions included, is returned as a Result and
 * never thrown.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class SendFilesLambda(
    private val session: ClipboardSessionIdentity?,
    private val owner: BatchRepository,
    private val files: List<Any?>,
    private val title: String,
    private val note: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var state: Int = 0

    /**
     * The first argument is ignored; each copy gets the same session, files, title and note.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SendFilesLambda(
            session = session,
            owner = owner,
            files = files,
            title = title,
            note = note,
            completion = completion as Continuation<Any?>,
        ) as Continuation<Unit>
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value, completion as Continuation<Any?>) as SendFilesLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(value: Result<Any?>): Any? {
        if (state != 0 && state != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return try {
            if (state == 0) {
                if (session != null) {
                    // Skipped when session is null; the send still goes ahead.
                    owner.tokenStore.j0(session)
                }
                state = 1
                val result =
                    owner.operationCoordinator.tokenStore.s0(
                        SuspendTask(
                            owner.operationCoordinator,
                            SendFilesTask(session, owner, files, title, note, null, 1),
                            null,
                        ),
                        this,
                    )
                // Must return before the mapping below. Otherwise the marker would fail the String
                // cast and be turned into a failure.
                if (result === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                result
            } else {
                // On resume, a failure is rethrown here and caught below as Result.failure.
                value.getOrThrow()
            }.let { result ->
                (result as String?)
                    ?.let { Result.success(it) }
                    ?: Result.failure(Exception("Sign in again before sending files"))
            }
        } catch (error: Exception) {
            // Example: if s0 yields "abc", the result is success("abc"); if it yields null, the
            // result is a failure asking the user to sign in again; if it throws, the result is
            // that error as a failure.
            Result.failure(error)
        }
    }
}
