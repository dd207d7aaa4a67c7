@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0

internal class ActionContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var owner: Any? = null
    var key: String? = null
    var name: String? = null
    var block: Function0<*>? = null
    var count: Int = 0
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes resetBundleIfNotAttempted with version 0 and null arguments. Owner, key, name,
        // block and count are held in this frame rather than passed.
        return TransferUtils.resetBundleIfNotAttempted(
            owner = null,
            name = null,
            tag = null,
            version = 0,
            data = null,
            continuation = this,
        )
    }
}
