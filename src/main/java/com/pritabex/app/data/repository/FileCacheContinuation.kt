/*
 * Keeps the MutexLock, file and step of a suspended ManualTransferRecovery.quarantineOrphan call,
 * and re-enters that method when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FileCacheContinuation(
    private val repository2: ManualTransferRecovery,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: ManualTransferRecovery? = null
    var uploadFile: MutexLock? = null
    var result: Any? = null
    var state: Int = 0
    var file: File? = null

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value.value
        this.state = this.state or Int.MIN_VALUE
        // The first argument is null on re-entry; what the call saved travels in the fields above.
        return repository2.quarantineOrphan(null, this)
    }
}
