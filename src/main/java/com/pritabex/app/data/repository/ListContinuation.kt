/*
 * Keeps the state of ManualTransferRepository.refreshFiles while it is suspended: the repository,
 * an AuthSessionSnapshot, a list and the resume label. Resuming calls refreshFiles with a null
 * argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("FunctionName")
class ListContinuation(
    val owner: ManualTransferRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var repository: ManualTransferRepository? = null
    var blob: AuthSessionSnapshot? = null
    var lengthValue: List<*>? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and keeps the stored resume point.
        label = label or Int.MIN_VALUE
        return owner.refreshFiles(null, this)
    }
}
