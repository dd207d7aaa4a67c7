/*
 * Continuation object whose resume calls ManualTransferRepository.resumeTransfer again. It turns
 * that method's plain return back into a Result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * This frame is for ManualTransferRepository.resumeTransfer, keeping request across suspension.
 */
class ResultContinuation(@JvmField val owner: ManualTransferRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: ManualTransferRepository? = null

  @JvmField var request: FileContactSecurityReview? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // The call passes null for the request and this object as the continuation.
    val res = owner.resumeTransfer(null, this)
    if (res === COROUTINE_SUSPENDED) return res
    // A finished value is wrapped back into a Result. The suspension marker is returned unwrapped
    // so the caller still sees the suspension.
    return Result<Any?>(res)
  }
}
