/*
 * On resume, stores the value, sets the sign bit of label and calls notifyLatestClipboard again
 * with itself, passing 0L and null for the other arguments. The tracker, owner, enabled and
 * timestamp fields give that method slots to keep its state across the suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard2

import app.clipboard3.ClipboardSessionIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Resume point of ClipboardSyncer.notifyLatestClipboard.
class TrackerSettingsContinuation(
    val worker: ClipboardSyncer,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var tracker: ClipboardSyncer? = null
    var owner: ClipboardSessionIdentity? = null
    var enabled: Boolean? = null
    var timestamp: Long = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return worker.notifyLatestClipboard(0L, this, null)
    }
}
