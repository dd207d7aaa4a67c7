/*
 * Stores the suspended state of isOwnKeySetValid so the call can resume after a suspension point:
 * invokeSuspend records the result it receives and re-enters isOwnKeySetValid with this same
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation holding the suspended state of [ContactClipboardRepository.isOwnKeySetValid]. */
class RepositoryContinuation(
    private val outer: ContactClipboardRepository,
    continuation: ContinuationImpl?,
) : ContinuationImpl(continuation) {
    var repository: ContactClipboardRepository? = null
    var identity: DeviceIdentity? = null
    var value: String? = null
    var result: Result<Any?> = Result.success(null)
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The low bits keep the resume point, and OR-ing Int.MIN_VALUE sets only the sign bit, so
        // label 1 becomes 0x80000001.
        this.label = label or Int.MIN_VALUE
        return outer.isOwnKeySetValid(this)
    }
}
