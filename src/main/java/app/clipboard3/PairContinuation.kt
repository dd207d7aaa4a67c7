/*
 * Stores the suspended state of ClipboardHelper.requestEmailProof; each resume records the result
 * and calls requestEmailProof with four nulls, passing this object, which holds serverUrl,
 * pollToken and pair, as the last argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard3

import kotlin.Pair
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PairContinuation(
    @JvmField val owner: ClipboardHelper,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    @JvmField var serverUrl: String? = null
    @JvmField var pollToken: String? = null
    @JvmField var pair: Pair<*, *>? = null
    @JvmField var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return owner.requestEmailProof(null, null, null, null, this)
    }
}
