/*
 * Continuation object for ContactsRepository.resolveContactInvite, with fields for a
 * ContactInviteSession, a ParsedInvite and a string. Each resume stores the outcome and calls
 * resolveContactInvite again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ParsedInvite
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SourceContinuation2(@JvmField val owner: ContactsRepository, completion: ContinuationImpl?) : ContinuationImpl(completion) {
  @JvmField var repository: ContactsRepository? = null

  @JvmField var inviteSession: ContactInviteSession? = null

  @JvmField var invite: ParsedInvite? = null

  @JvmField var text: String? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    label = label or Int.MIN_VALUE
    // The only arguments are null and this object as the continuation.
    return owner.resolveContactInvite(null, this)
  }
}
