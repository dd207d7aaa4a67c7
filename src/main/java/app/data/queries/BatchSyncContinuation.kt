@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BatchSyncContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var owner: Any? = null
    var name: String? = null
    var items: List<*>? = null
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null
    var keys: Set<*>? = null
    var values: Collection<*>? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes applyBatchManifest, which SyncStepFunction mode 1 also calls. All six value
        // arguments are null; only this frame, with its keys, values and iterator, is passed.
        return TransferUtils.applyBatchManifest(
            owner = null,
            name = null,
            items = null,
            first = null,
            second = null,
            third = null,
            continuation = this,
        )
    }
}
