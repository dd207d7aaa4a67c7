/*
 * Keeps a pending join request and the latest result while isJoiningKeyMatching is suspended. On
 * resume it calls that static method again with owner and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.PendingJoinRequest
import kotlin.coroutines.jvm.internal.ContinuationImpl

class JoinRequestContinuation2(
    val owner: ContactDeviceGrantRepository,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var request: PendingJoinRequest? = null
    var result: Any? = null
    var flags = 0
    override fun invokeSuspend(value: Result<Any?>): Any? {
        // getOrThrow rethrows a failure here, so the method is re-entered only with a successful
        // value.
        result = value.getOrThrow()
        flags = flags or Integer.MIN_VALUE
        return ContactDeviceGrantRepository.isJoiningKeyMatching(owner, null, null, this)
    }
}
