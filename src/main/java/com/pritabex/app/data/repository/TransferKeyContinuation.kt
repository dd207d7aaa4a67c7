/*
 * Keeps the state of BatchRepository.isTargetCapable while it is suspended: the repository, a
 * destination path, an AuthSessionSnapshot and the resume label. Resuming calls the static
 * isTargetCapable with the owning repository, two nulls and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("FunctionName")
class TransferKeyContinuation(
    val owner: BatchRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var repository: BatchRepository? = null
    var destinationRelativePath: String? = null
    var snapshot: AuthSessionSnapshot? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return BatchRepository.isTargetCapable(owner, null, null, this)
    }
}
