/*
 * Resumes owner.browseDeviceFolders. The suppression lets this file extend the stdlib-internal
 * ContinuationImpl and read Result.value. Each resume sets the sign bit of flags and passes null
 * for the three ordinary arguments, so this object is the only thing handed over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.RemoteDeviceInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class BrowseDeviceContinuation(
    private val owner: RemoteBrowseRepository,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var service: RemoteBrowseRepository? = null
    var device: RemoteDeviceInfo? = null
    var deviceId: String? = null
    var target: AuthSessionSnapshot? = null
    var result: Any? = null
    var flags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores Result.value, the Result's internal payload, where the other continuations in
        // this package store the Result object itself.
        this.result = result.value
        flags = flags or Int.MIN_VALUE
        return owner.browseDeviceFolders(null, null, null, this)
    }
}
