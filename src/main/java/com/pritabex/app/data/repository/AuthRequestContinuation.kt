@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.AuthSessionSnapshot

class AuthRequestContinuation(
    val repository: DeviceRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: DeviceRepository? = null; var request: AuthSessionSnapshot? = null; var api: PritaBexApi? = null; var url: String? = null; var token: String? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // The sign bit marks a resume so requestDeviceLink continues from this frame.
    label = label or Int.MIN_VALUE
    val r = repository.requestDeviceLink(this)
    // The suspended marker must go up unwrapped so the caller also suspends; only a finished
    // outcome is boxed.
    if (r === COROUTINE_SUSPENDED) return r
    // Returns the raw outcome; the coroutine machinery boxes it into a Result for the caller.
    return r
} }
