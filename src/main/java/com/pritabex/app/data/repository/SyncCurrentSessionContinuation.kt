/*
 * Keeps only the resume outcome and label for syncCurrentSession. Resuming stores the Result, sets
 * label's high bit and calls syncCurrentSession again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SyncCurrentSessionContinuation(
    val owner: AccountSessionRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var result: Any? = null
    @JvmField var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.syncCurrentSession(this)
    }
}
