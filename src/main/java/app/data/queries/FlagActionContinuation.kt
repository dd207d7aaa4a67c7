@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.transfer.TransferUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function0

internal class FlagActionContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var owner: Any? = null
    var first: Any? = null
    var second: Any? = null
    var items: List<*>? = null
    var block: Function0<*>? = null
    var flag: Boolean = false
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes completeBundleTransfer with keepStagedBlobsOnFailure false and null ids and
        // labels. The flag and other values are held in the fields above.
        return TransferUtils.completeBundleTransfer(
            remotePayloadId = null,
            relayOfferId = null,
            localStageKey = null,
            cleanupLabel = null,
            keepStagedBlobsOnFailure = false,
            failureMessage = null,
            continuation = this,
        )
    }
}
