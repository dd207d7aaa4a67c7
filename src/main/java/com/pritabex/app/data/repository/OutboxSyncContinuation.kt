/*
 * Keeps the repository, an untyped value and a device identity across suspensions of
 * declineManualOffer. Unlike the other resumes, invokeSuspend inspects what declineManualOffer
 * returns: COROUTINE_SUSPENDED passes through unchanged so the caller keeps waiting, and any
 * finished value is wrapped in Result.success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ManualTransferRepository.declineManualOffer].
 */
internal class OutboxSyncContinuation(
    private val outer: ManualTransferRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ManualTransferRepository? = null
    var value: Any? = null
    var identity: DeviceIdentity? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit only, so label 1 becomes Int.MIN_VALUE + 1.
        label = label or Int.MIN_VALUE
        val outcome: Any? = outer.declineManualOffer(null, this)
        if (outcome === COROUTINE_SUSPENDED) return outcome
        // The repository hands back an unboxed Result; box it for the caller.
        return Result.success(outcome)
    }
}
