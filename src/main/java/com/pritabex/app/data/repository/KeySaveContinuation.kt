/*
 * Holds the suspended state of ContactDeviceGrantRepository.saveLocalKeys across suspensions: the
 * lock owner, current JSON, device id, local and public key sets and the forced flag. The integer
 * label2 is the state counter. invokeSuspend stores the result, sets label2's sign bit and
 * re-enters saveLocalKeys with null arguments, false and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import kotlin.coroutines.jvm.internal.ContinuationImpl

class KeySaveContinuation(
    val contactDeviceGrantRepository: ContactDeviceGrantRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var lockOwner: Any? = null
    var currentJson: Any? = null
    var deviceId: String? = null
    var label: String? = null
    var localKeys: ContactClipboardLocalKeySet? = null
    var publicKeys: ContactClipboardPublicKeySet? = null
    var forced: Boolean = false
    var result: Any? = null
    var label2: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label2 = this.label2 or Int.MIN_VALUE
        return contactDeviceGrantRepository.saveLocalKeys(null, null, false, this)
    }
}
