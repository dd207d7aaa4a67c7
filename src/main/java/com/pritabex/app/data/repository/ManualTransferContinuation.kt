/*
 * Resumes ManualTransferE2eRepository.acceptInboundEnvelope, which is called through the type with
 * owner as its first argument. invokeSuspend records the Result and sets the sign bit of flags. It
 * re-enters with null for the three object arguments, false for the flag and this continuation.
 * The public fields hold an envelope, E2E state, local key set, admission and transfer context,
 * alongside two repository references.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ManualTransferContinuation(
    private val owner: ManualTransferE2eRepository,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var transferService: ManualTransferE2eRepository? = null
    var store: AccountContext? = null
    var id: String? = null
    var keyEnvelope: ManualTransferKeyEnvelope? = null
    var e2eState: ManualTransferE2eState? = null
    var keySet: ContactClipboardLocalKeySet? = null
    var admission: ManualTransferAdmission? = null
    var transferContext: ManualTransferContext? = null
    var previous: Any? = null
    var otherService: ManualTransferE2eRepository? = null
    /**
     * Never read here, because invokeSuspend always passes false instead.
     */
    var retry = false
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        flags = flags or Int.MIN_VALUE
        return ManualTransferE2eRepository.acceptInboundEnvelope(owner, null, null, null, false, this)
    }
}
