/*
 * Keeps the state of ApiAccess.replayPendingAcks while it is suspended: an ApiAccess, a session
 * identity, an iterator and the resume label. Resuming calls replayPendingAcks with a null
 * argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("FunctionName")
class RemoteFilesViewModel(
    val owner: ApiAccess,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var store: ApiAccess? = null
    var item: DeviceIdentity? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and keeps the resume point.
        label = label or Int.MIN_VALUE
        return owner.replayPendingAcks(null, this)
    }
}
