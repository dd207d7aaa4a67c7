/*
 * Holds the saved locals of a suspended owner.syncOwnKeySet2 call: the identity, the key set, a
 * folder reference, several pending values, the flags and the resume point.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.ClipboardSessionIdentity

class OwnKeySetSyncContinuation(
    @JvmField val owner: AccountSessionRepository,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var pendingValue: Any? = null

    @JvmField var identity: ClipboardSessionIdentity? = null

    @JvmField var pendingValue2: Any? = null

    @JvmField var folderRef: Any? = null

    @JvmField var lastValue: Any? = null

    @JvmField var keySet: ContactClipboardLocalKeySet? = null

    @JvmField var flags: Int = 0

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = label or Int.MIN_VALUE
        // Both ordinary arguments go in as null, so the fields carry the values across the
        // suspension; result holds the raw outcome, a failure included.
        return owner.syncOwnKeySet2(null, null, this)
    }
}
