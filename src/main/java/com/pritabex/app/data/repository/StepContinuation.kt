/*
 * Continuation object for FileApprovalRepository.prepareKeyReplace. It has fields for an identity,
 * two strings, two untyped values, a byte array and two flags. Each resume stores the raw outcome,
 * sets the sign bit of label and calls prepareKeyReplace again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StepContinuation(@JvmField val owner: FileApprovalRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: FileApprovalRepository? = null

  @JvmField var identity: DeviceIdentity? = null

  @JvmField var firstText: String? = null

  @JvmField var firstValue: Any? = null

  @JvmField var secondValue: Any? = null

  @JvmField var secondText: String? = null

  @JvmField var bytes: ByteArray? = null

  @JvmField var firstFlag: Boolean = false

  @JvmField var secondFlag: Boolean = false

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // The call passes null and two false flags, with this object last as the continuation.
    return owner.prepareKeyReplace(null, false, false, this)
  }
}
