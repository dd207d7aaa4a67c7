@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import com.pritabex.app.data.db.OutboxDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0

internal class OutboxForEachContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: OutboxDao? = null
    var key: String? = null
    var block: Function0<*>? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var state: Int = 0

    /**
     * Resumes applyRelayOutcomeMerge with four null arguments. Dao, key, block and the loop
     * iterator are held in this frame.
     */
    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // The continuation is passed in fourth position here.
        return TransferUtils.applyRelayOutcomeMerge(
            null,
            null,
            null,
            this,
            null,
        )
    }
}
