@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OutboxBatchContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: OutboxDao? = null
    var items: List<*>? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes dismissTerminalItems with this continuation as the second argument and null as
        // the first. Dao, items and iterator are held here.
        return TransferUtils.dismissTerminalItems(
            null,
            this,
        )
    }
}
