/*
 * Keeps resolveLinks' working values across suspensions: the repository, a device identity, an
 * untyped pending value, a collection of items and two untyped slots, plus the resumed result and
 * step label. resolveLinks is called through ShareLinkRepository2 with the outer instance first,
 * then five nulls and this continuation, so a resume restarts it on the same repository.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ShareLinkRepository2.resolveLinks].
 */
internal class ResolveLinksContinuation(
    private val outer: ShareLinkRepository2,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ShareLinkRepository2? = null
    var identity: DeviceIdentity? = null
    var pending: Any? = null
    var items: Collection<*>? = null
    var first: Any? = null
    var second: Any? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return ShareLinkRepository2.resolveLinks(outer, null, null, null, null, null, this)
    }
}
