/*
 * Holds the key set, owner and entry that AccountSessionRepository.checkTrust keeps while
 * suspended, and resumes that function with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspended state of AccountSessionRepository.checkTrust.
class CheckTrustContinuation(
    val ns: AccountSessionRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var cdpTargetId: ContactClipboardPublicKeySet? = null
    var owner: AccountSessionRepository? = null
    var markspaceId: HelperEntry? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resumption, so checkTrust is called with a null argument and relies
        // on the saved fields.
        label = label or Int.MIN_VALUE
        return ns.checkTrust(null, this)
    }
}
