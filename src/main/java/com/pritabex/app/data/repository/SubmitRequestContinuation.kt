/*
 * Holds the request repository, six text values and request state that
 * RequestRepository.submitRequest keeps across suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspended state of RequestRepository.submitRequest.
class SubmitRequestContinuation(
    val receiver: RequestRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var repository: RequestRepository? = null
    var firstText: String? = null
    var secondText: String? = null
    var thirdText: String? = null
    var fourthText: String? = null
    var fifthText: String? = null
    var sixthText: String? = null
    var state: RequestState? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // The sign bit on label marks this call as a resumption; the placeholder arguments carry
        // nothing, so the saved text and state fields supply the values.
        return receiver.submitRequest(null, null, 0, null, null, null, null, null, this)
    }
}
