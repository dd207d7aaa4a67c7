/*
 * Saves the cached value, tag, bundle request and mutex lock across suspensions of runLocked. On
 * resumption it records the incoming result, sets the sign bit of the state and re-enters
 * runLocked with null arguments, returning that call's value unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import crypto.BundleRequest
import locks.MutexLock
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of ManualTransferRepository.runLocked.
class RequestContinuation(
    val repository: ManualTransferRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var cachedValue: Any? = null
    var tag: String? = null
    var request: BundleRequest? = null
    var pendingTransfer: MutexLock? = null
    var result: Result<Any?>? = null
    var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return repository.runLocked(null, null, this)
    }
}
