/*
 * Holds the values that ContactClipboardRepository.applyOffer keeps while suspended, so that
 * resuming this object reenters applyOffer at the step recorded in label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import java.io.Serializable
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

// Suspended state of ContactClipboardRepository.applyOffer.
class ApplyOfferContinuation(
    val repository: ContactClipboardRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var firstValue: Any? = null
    var secondValue: Any? = null
    var thirdValue: Any? = null
    var serializableValue: Serializable? = null
    var fourthValue: Any? = null
    var firstRef: Ref.ObjectRef<*>? = null
    var firstBytes: ByteArray? = null
    var secondBytes: ByteArray? = null
    var secondRef: Ref.ObjectRef<*>? = null
    var flag: Boolean = false
    var intValue: Int = 0
    var longValue: Long = 0L
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks the call as a resumption of this state; the arguments are
        // only null and false placeholders, so the saved values live only in these fields.
        label = label or Int.MIN_VALUE
        return repository.applyOffer(null, null, null, null, null, false, null, this)
    }
}
