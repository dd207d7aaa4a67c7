/*
 * Saves the repository and a string key across suspensions of storeLink, along with the resumed
 * result and step label. A resume re-enters storeLink with null for its object arguments, 0 for
 * its Int argument and this object as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ShareLinkRepository2.storeLink].
 */
internal class ShareLinkStoreContinuation(
    private val outer: ShareLinkRepository2,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var repository: ShareLinkRepository2? = null
    var key: String? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.storeLink(null, 0, null, null, null, null, null, this)
    }
}
