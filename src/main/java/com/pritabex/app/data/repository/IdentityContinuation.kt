/*
 * Holds the identity and resume point of a suspended owner.hasTransferAllowance call; resuming
 * calls that method again with nulls and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.ClipboardSessionIdentity

class IdentityContinuation(
    @JvmField val owner: ManualTransferHelpers2,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var identity: ClipboardSessionIdentity? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit is set over the resume point: label 2 becomes Int.MIN_VALUE + 2.
        this.label = label or Int.MIN_VALUE
        return owner.hasTransferAllowance(null, null, this)
    }
}
