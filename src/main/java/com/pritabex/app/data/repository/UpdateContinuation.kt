/*
 * Continuation object for ShareLinkRepository.syncOwnerCopy with no fields beyond the result and
 * label. Each resume records the outcome and calls that method again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class UpdateContinuation(@JvmField val owner: ShareLinkRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // The owner goes first, followed by nulls, 0L and this object.
    return ShareLinkRepository.syncOwnerCopy(owner, null, null, null, 0L, this)
  }
}
