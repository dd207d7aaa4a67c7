@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OutboxItemContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: OutboxDao? = null
    var owner: Any? = null
    var key: Any? = null
    var item: OutboxItem? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes swapItemInBundle with all four inputs null; dao, owner, key and item are held in
        // this frame. OutboxItemRetryContinuation has the same layout.
        return TransferUtils.swapItemInBundle(
            dao = null,
            payloadId = null,
            relayOfferId = null,
            item = null,
            continuation = this,
        )
    }
}
