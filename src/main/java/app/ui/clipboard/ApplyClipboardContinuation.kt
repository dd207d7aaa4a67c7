/*
 * Carries the state of a suspended retryWhile call between resumptions: its fields hold the jobs,
 * handlers, input state and last result, and invokeSuspend stores the new result and calls
 * retryWhile again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.clipboard

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ApplyClipboardContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var state: ClipboardJob? = null
    var handler: ClipboardOfferResultHandler? = null
    var inputState: androidx.compose.foundation.text.input.internal.a_2? = null
    var outerHandler: ClipboardOfferResultHandler? = null
    var previousState: ClipboardJob? = null
    var result: Any? = null

    var resumeFlags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit makes resumeFlags negative, whatever other bits it already held.
        this.resumeFlags = this.resumeFlags or Int.MIN_VALUE
        return retryWhile(null,null,null,null,null,null, this)
    }
}
