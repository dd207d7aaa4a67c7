/*
 * Resumes ContactClipboardRepository.resolveOfferState with this frame as continuation and returns
 * whatever that call returns, suspension marker included.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class KeyedStepContinuation4(
    val repository: ContactClipboardRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: ContactClipboardRepository? = null; var key: String? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Sets the sign bit before re-entry while the lower bits stay as they were.
    label = label or Int.MIN_VALUE
    return repository.resolveOfferState(null, this)
} }
