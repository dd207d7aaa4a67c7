@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import kotlin.coroutines.jvm.internal.ContinuationImpl
import app.clipboard3.AuthSessionSnapshot

class AuthRequestContinuation(
    val repository: DeviceRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: DeviceRepository? = null; var request: AuthSessionSnapshot? = null; var api: PritaBexApi? = null; var url: String? = null; var token: String? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // The sign bit marks a resume so requestDeviceLink continues from this frame.
    label = label or Int.MIN_VALUE
    // The suspended marker or the raw outcome goes up as it is; the coroutine machinery boxes a
    // finished outcome into a Result for the caller.
    return repository.requestDeviceLink(this)
} }
