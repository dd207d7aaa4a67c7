/*
 * Holds the suspended state of a resolveContactTrust call on transferService. When resumed, it
 * records the outcome and calls that method again with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ByteTransferContinuation(
    val transferService: ManualTransferE2eRepository,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var transferOwner: ManualTransferE2eRepository? = null
    var accountContext: AccountContext? = null
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var payload: ByteArray? = null
    var flag = false
    var value: Any? = null
    var flags = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores the raw result value, which the suppressed visibility check allows it to read,
        // and does not throw on failure.
        value = result.value
        flags = flags or Integer.MIN_VALUE
        return transferService.resolveContactTrust(null, null, false, this)
    }
}
