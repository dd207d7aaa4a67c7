/*
 * Holds the repository and a session snapshot across a suspension of owner.checkForUpdates. Its
 * completion may be any Continuation, not only a ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.AuthSessionSnapshot

class StateContinuation2(
    @JvmField val owner: ManualTransferRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var self: ManualTransferRepository? = null

    @JvmField var folderRef: AuthSessionSnapshot? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit is set and the resume point is kept: label 1 becomes Int.MIN_VALUE + 1.
        this.label = label or Int.MIN_VALUE
        return owner.checkForUpdates(this)
    }
}
