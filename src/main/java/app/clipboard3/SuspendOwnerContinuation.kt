/*
 * Stores the suspended state of ContactClipboardStore.commitAndRemove; each resume records the
 * result, sets the sign bit of label and calls commitAndRemove with null plus this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard3

import app.clipboard.ContactClipboardStore
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendOwnerContinuation(
    @JvmField val owner: ContactClipboardStore,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    @JvmField var state: ContactClipboardStore? = null
    @JvmField var source: Any? = null
    @JvmField var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Or-ing Int.MIN_VALUE keeps label's low bits, so label 1 becomes Int.MIN_VALUE + 1.
        this.label = this.label or Int.MIN_VALUE
        return owner.commitAndRemove(null, this)
    }
}
