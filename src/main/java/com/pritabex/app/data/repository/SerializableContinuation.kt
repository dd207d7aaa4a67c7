/*
 * Keeps the state of ClipboardE2eRepository.loadKeys while it is suspended: the repository, a
 * session identity, a Serializable value, an integer index and the resume label. Resuming calls
 * loadKeys with null and zero arguments and this object last.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import java.io.Serializable
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("FunctionName")
class SerializableContinuation(
    val owner: ClipboardE2eRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var repository: ClipboardE2eRepository? = null
    var item: DeviceIdentity? = null
    var identity: Serializable? = null
    var index: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and keeps the resume point.
        label = label or Int.MIN_VALUE
        return owner.loadKeys(null, 0, null, this)
    }
}
