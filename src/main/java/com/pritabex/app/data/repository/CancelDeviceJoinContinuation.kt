/*
 * Holds the suspended state of ApiResponseHelpers.cancelDeviceJoinRequest (client, join code and
 * request) across suspensions. When resumed, invokeSuspend stores the result and sets the sign bit
 * of label. It then re-enters that function with null arguments and this object, so the function
 * reads its state back from these fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.CancelDeviceJoinRequest
import session.ClipboardSession
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class CancelDeviceJoinContinuation(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var client: ClipboardSession? = null
    var joinCode: String? = null
    var request: CancelDeviceJoinRequest? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return ApiResponseHelpers.cancelDeviceJoinRequest(null, null, null, this)
    }
}
