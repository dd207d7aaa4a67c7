@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OutboxItemRetryContinuation(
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
        // Resumes swapItemInBundleResume, not swapItemInBundle. The frame layout matches
        // OutboxItemContinuation, and every argument except the continuation is null.
        return TransferUtils.swapItemInBundleResume(
            dao = null,
            payloadId = null,
            relayOfferId = null,
            item = null,
            continuation = this,
        )
    }
}
