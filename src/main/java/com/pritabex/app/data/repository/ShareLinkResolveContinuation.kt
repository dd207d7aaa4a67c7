/*
 * Holds a ShareLinkEntry, the resumed result and the step label for ShareLinks2.resolve, which is
 * called on the object itself with two nulls and this continuation each time the suspension
 * resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ShareLinks2.resolve].
 */
internal class ShareLinkResolveContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var state: ShareLinkEntry? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return ShareLinks2.resolve(null, null, this)
    }
}
