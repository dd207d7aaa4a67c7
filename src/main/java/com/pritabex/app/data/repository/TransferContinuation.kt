/*
 * Continuation object for ClipboardPolicyFetcher.fetchPolicy that holds no owner. It has fields
 * for an identity, a ContactClipboardSession, a DispatchingTask and a long. Each resume records
 * the outcome and calls fetchPolicy again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard.DispatchingTask
import contacts.ContactClipboardSession
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class TransferContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
  @JvmField var identity: DeviceIdentity? = null

  @JvmField var session: ContactClipboardSession? = null

  @JvmField var task: DispatchingTask? = null

  @JvmField var longValue: Long = 0L

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // Every real argument is null or 0L, and this object is passed last.
    return ClipboardPolicyFetcher.fetchPolicy(null, null, 0L, null, null, this)
  }
}
