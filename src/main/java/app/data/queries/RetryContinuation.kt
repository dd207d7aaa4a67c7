@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0

internal class RetryContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var block: Function0<*>? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes clearBatchHoldMessage, the call made by OperationFunction mode 1, with index 0
        // and nulls. Only block and result are held here.
        return TransferUtils.clearBatchHoldMessage(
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
