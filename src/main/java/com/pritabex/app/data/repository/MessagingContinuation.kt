/*
 * Holds a value, a timestamp and the resume point for a suspended call of owner.B. Resuming stores
 * the outcome and calls B again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.google.firebase.messaging.z
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MessagingContinuation(
    @JvmField val owner: z,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var messaging: z? = null

    @JvmField var value: Any? = null

    @JvmField var timestamp: Long = 0

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Label 0 becomes Int.MIN_VALUE.
        this.label = label or Int.MIN_VALUE
        return owner.B(null, this)
    }
}
