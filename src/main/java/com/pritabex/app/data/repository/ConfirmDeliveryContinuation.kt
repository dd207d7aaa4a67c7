/*
 * Holds the lookup tasks, change label and id that ApprovalUtils.confirmDeliveryOnce keeps across
 * suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import androidx.compose.animation.core.f_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspended state of ApprovalUtils.confirmDeliveryOnce.
class ConfirmDeliveryContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var transferId: ItemLookupTask? = null
    var fileId: ItemLookupTask? = null
    var changeLabel: f_2? = null
    var id: String? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Resumption goes through the static function with five null arguments; with the sign bit
        // of label set, the stored fields supply the state instead.
        return ApprovalUtils.confirmDeliveryOnce(null, null, null, null, null, this)
    }
}
