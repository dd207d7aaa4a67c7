/*
 * Continuation object for DeviceRepository.respondToJoinRequest, with fields for a
 * PendingJoinRequest, an identity and a flag. Each resume records the outcome, marks the label and
 * calls respondToJoinRequest again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import com.pritabex.app.data.model.PendingJoinRequest
import kotlin.coroutines.jvm.internal.ContinuationImpl

class JoinRequestContinuation(@JvmField val owner: DeviceRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: DeviceRepository? = null

  @JvmField var request: PendingJoinRequest? = null

  @JvmField var identity: DeviceIdentity? = null

  @JvmField var flag: Boolean = false

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // Only this object carries state into the call; the request, flag and identity arguments are
    // null, false and null.
    return owner.respondToJoinRequest(null, false, null, null, this)
  }
}
