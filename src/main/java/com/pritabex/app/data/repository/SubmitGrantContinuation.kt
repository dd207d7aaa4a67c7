/*
 * Resumes ContactDeviceGrantRepository.submitDeviceGrant. invokeSuspend keeps the incoming Result,
 * sets the sign bit of flags and calls the function again with three null arguments and this
 * continuation. The scope, grant, previous and key fields are public and are not touched by
 * invokeSuspend itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SubmitGrantContinuation(
    private val owner: ContactDeviceGrantRepository,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var service: ContactDeviceGrantRepository? = null
    var scope: TransferScope? = null
    var grant: PreparedContactDeviceGrant? = null
    var previous: Any? = null
    var key: String? = null
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        flags = flags or Int.MIN_VALUE
        return owner.submitDeviceGrant(null, null, null, this)
    }
}
