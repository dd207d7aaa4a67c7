/*
 * Carries loadPendingJoinRequests's saved owner, BundleRequest and context across a suspension. On
 * resume it keeps the Result's underlying value, sets label's high bit and calls the method again
 * with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import crypto.BundleRequest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

class LoadPendingJoinRequestsContinuation(
    val owner: DeviceRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var cachedOwner: DeviceRepository? = null
    var identity: BundleRequest? = null
    var savedContext: CoroutineContext? = null
    var result: Any? = null
    @JvmField var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.loadPendingJoinRequests(null, this)
    }
}
