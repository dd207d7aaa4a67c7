/*
 * Holds the suspended state of CustodyWrapRepository.wrapLocalCustody across suspensions. label2,
 * not the String field label, is the state counter. invokeSuspend stores the result, sets label2's
 * sign bit and re-enters wrapLocalCustody with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class TaskContinuation(
    val repository: CustodyWrapRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: CustodyWrapRepository? = null
    var label: String? = null
    var result: Any? = null
    var label2: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label2 = this.label2 or Int.MIN_VALUE
        return repository.wrapLocalCustody(null, this)
    }
}
