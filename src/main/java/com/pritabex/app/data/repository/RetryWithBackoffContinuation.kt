/*
 * Keeps retryWithBackoff's state across suspensions: kind, url, flags, callback and step. Resuming
 * saves the Result, sets label's high bit and re-enters retryWithBackoff with null for both
 * leading arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class RetryWithBackoffContinuation(
    val owner: ClipboardFileUploader,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var kind: Int = 0
    var url: String? = null
    var flags: Int = 0
    var callback: ((Any?) -> Any?)? = null
    var step: Int = 0
    var result: Any? = null
    @JvmField var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.retryWithBackoff(null, null, this)
    }
}
