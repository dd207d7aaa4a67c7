/*
 * Continuation object for AccountSessionRepository.refreshLocalKeys, with fields for an identity,
 * two strings and a ContactKeyCustodyLoadResult. Each resume stores the raw outcome in result,
 * sets the sign bit of label and calls refreshLocalKeys again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard.ContactKeyCustodyLoadResult
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FolderContinuation(@JvmField val owner: AccountSessionRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: AccountSessionRepository? = null

  @JvmField var identity: DeviceIdentity? = null

  @JvmField var firstText: String? = null

  @JvmField var secondText: String? = null

  @JvmField var custodyResult: ContactKeyCustodyLoadResult? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // The call passes null for the four object arguments and false for the flag, and this object
    // goes last as the continuation.
    return owner.refreshLocalKeys(null, null, null, null, false, this)
  }
}
