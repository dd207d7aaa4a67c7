/*
 * Stores the suspended state of ContactClipboardStore.commitAll, including an iterator and the
 * last result; each resume re-enters commitAll with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard3

import app.clipboard.ContactClipboardStore
import kotlin.coroutines.jvm.internal.ContinuationImpl

class IteratorContinuation(
    @JvmField val owner: ContactClipboardStore,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    @JvmField var state: ContactClipboardStore? = null
    @JvmField var iterator: Iterator<*>? = null
    @JvmField var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets only the sign bit, keeping the low bits of label.
        this.label = this.label or Int.MIN_VALUE
        return owner.commitAll(this)
    }
}
