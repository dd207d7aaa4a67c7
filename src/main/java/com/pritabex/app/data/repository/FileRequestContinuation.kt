/*
 * Re-enters ManualTransferRepository.acceptOffer when resumed, with this frame as continuation;
 * the file-level suppression lets it read Result.value and call Result's constructor, both
 * internal to the standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class FileRequestContinuation(
    val repository: ManualTransferRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: ManualTransferRepository? = null; var request: DeviceIdentity? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Sets the sign bit and keeps the low bits, so label 1 becomes -2147483647.
    label = label or Int.MIN_VALUE
    val r = repository.acceptOffer(null, this)
    // The suspension marker must pass through unboxed.
    if (r === COROUTINE_SUSPENDED) return r
    // Boxes the raw outcome back into a Result for the caller.
    return Result<Any?>(r)
} }
