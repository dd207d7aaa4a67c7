/*
 * Holds one saved value and the resume point of a suspended owner.resolveKeyContext call. Resuming
 * re-enters that call with this object as its only argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendContinuation2(
    @JvmField val owner: ClipboardE2eRepository,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var value: Any? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = label or Int.MIN_VALUE
        return owner.resolveKeyContext(this)
    }
}
