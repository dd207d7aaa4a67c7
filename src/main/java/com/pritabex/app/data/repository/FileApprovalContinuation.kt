/*
 * Keeps the repository and the file approval request being dispatched across suspensions of
 * dispatchApproval, with the resumed result and step label. On resume it stores the result, sets
 * the sign bit of label and re-enters dispatchApproval with null and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [FileApprovalRepository.dispatchApproval].
 */
internal class FileApprovalContinuation(
    private val outer: FileApprovalRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: FileApprovalRepository? = null
    var item: FileApprovalRequest? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.dispatchApproval(null, this)
    }
}
