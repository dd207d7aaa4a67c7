/*
 * Keeps the state of AccountSessionRepository.login while it is suspended: the repository, a
 * session identity, two strings and the resume label. Resuming calls login with this object as the
 * middle argument and null on either side.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResolveParticipantContinuation(
    val owner: AccountSessionRepository,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var repository: AccountSessionRepository? = null
    var destinationRelativePath: DeviceIdentity? = null
    var ownerKey: String? = null
    var first: String? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit and keeps the low bits of label.
        label = label or Int.MIN_VALUE
        return owner.login(null, this, null)
    }
}
