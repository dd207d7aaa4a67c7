/*
 * Continuation object for RemoteBrowseRepository.fetchRemoteDevices, with fields for an
 * AuthSessionSnapshot and a flag. Each resume stores the outcome and calls fetchRemoteDevices
 * again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import kotlin.coroutines.jvm.internal.ContinuationImpl

class LookupContinuation(@JvmField val owner: RemoteBrowseRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: RemoteBrowseRepository? = null

  @JvmField var snapshot: AuthSessionSnapshot? = null

  @JvmField var flag: Boolean = false

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // Both object arguments are null and the flag is false; this object is the continuation.
    return owner.fetchRemoteDevices(null, null, false, this)
  }
}
