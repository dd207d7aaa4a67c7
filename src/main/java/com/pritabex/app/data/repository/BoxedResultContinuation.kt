/*
 * Keeps the state of ManualTransferRepository.prepareTransfer while it is suspended: the
 * repository, a ContactClipboardApiProjection and the resume label. Resuming re-enters
 * prepareTransfer with a null argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("FunctionName")
class BoxedResultContinuation(
    val owner: ManualTransferRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var repository: ManualTransferRepository? = null
    var item: ContactClipboardApiProjection? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        val outcome = owner.prepareTransfer(null, this)
        // The suspension marker is returned unchanged. Any other outcome is wrapped in a Result
        // before it is returned.
        return if (outcome === COROUTINE_SUSPENDED) outcome else Result<Any?>(outcome)
    }
}
