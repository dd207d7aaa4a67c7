/*
 * Continuation object for ContactClipboardRepository.ensureTrusted. Each resume stores the outcome
 * and calls ensureTrusted again, passing the owning repository and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class DeviceContinuation(@JvmField val owner: ContactClipboardRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: ContactClipboardRepository? = null

  @JvmField var flag: Boolean = false

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Sets the sign bit of label, so a label of 1 becomes -2147483647.
    label = label or Int.MIN_VALUE
    return ContactClipboardRepository.ensureTrusted(owner, null, false, this)
  }
}
