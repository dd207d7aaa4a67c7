/*
 * Holds readSnapshot's intermediate values between suspensions: three untyped slots, item and
 * group lists, a buffer and a running total. On resume it stores the Result, sets label's high bit
 * and re-enters readSnapshot with a null first argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReadSnapshotContinuation(
    val owner2: ContactsRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var owner: ContactsRepository? = null
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var items: List<*>? = null
    var groups: List<*>? = null
    var buffer: ArrayList<*>? = null
    var total: Long = 0L
    var result: Any? = null
    @JvmField var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner2.readSnapshot(null, this)
    }
}
