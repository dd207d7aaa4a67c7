/*
 * Holds the repository, clipboard scope target and JSON object that
 * FileApprovalRepository.saveApprovalState needs across a suspension. Resuming stores the result,
 * sets the sign bit on the label and re-enters that function with both leading arguments null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.google.gson.JsonObject
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PayloadContinuation(
    private val owner: FileApprovalRepository,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var source: FileApprovalRepository? = null
    var target: ContactClipboardScope? = null
    var json: JsonObject? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend function that it is resuming
        this.label = this.label or Int.MIN_VALUE
        return owner.saveApprovalState(null, null, this)
    }
}
