@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OutboxFlushContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: OutboxDao? = null
    var contactId: String? = null
    var type: String? = null
    var payload: Any? = null
    var target: Any? = null
    var owner: Any? = null
    var iterator: Iterator<*>? = null
    var index: Int = 0
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes replaceBundleItemsIfMatching, the call made by OperationFunction mode 0. Index
        // is 0 and every other argument is null, so this frame is the only non-null input.
        return TransferUtils.replaceBundleItemsIfMatching(
            owner = null,
            name = null,
            tag = null,
            index = 0,
            items = null,
            callback = null,
            continuation = this,
        )
    }
}
