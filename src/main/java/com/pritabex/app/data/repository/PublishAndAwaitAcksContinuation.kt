/*
 * Holds the item list that ClipboardRepository.publishAndAwaitAcks keeps while suspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspended state of ClipboardRepository.publishAndAwaitAcks.
class PublishAndAwaitAcksContinuation(
    val owner: ClipboardRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var items: List<*>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // With the sign bit of label set, the call resumes from this state; the zero and null
        // arguments are placeholders, while the saved items stay here.
        return owner.publishAndAwaitAcks(0L, null, 0, 0L, this)
    }
}
