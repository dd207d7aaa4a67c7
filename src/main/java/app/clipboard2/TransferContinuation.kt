/*
 * Holds resume state for PushTokenSync.fetchFcmToken: on resume it stores the result, sets the
 * sign bit of state, and calls fetchFcmToken again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard2

import kotlin.coroutines.jvm.internal.ContinuationImpl

class TransferContinuation(
    private val owner: PushTokenSync,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var state: Int = 0

    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        state = state or Int.MIN_VALUE
        return owner.fetchFcmToken(this)
    }
}
