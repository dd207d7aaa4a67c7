@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0

internal class ListActionContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var owner: Any? = null
    var key: Any? = null
    var items: List<*>? = null
    var block: Function0<*>? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        // The other four arguments are null. Owner, key, items and block are held in this frame
        // rather than passed.
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // The continuation is passed in fourth position here.
        return TransferUtils.deleteBundleIfMatches(
            null,
            null,
            null,
            this,
            null,
        )
    }
}
