/*
 * Keeps the account id and snapshot DTO of a suspended ContactInviteSource.saveSnapshot call, and
 * re-enters saveSnapshot with three null arguments when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SaveSnapshotContinuation(
    private val repository2: ContactInviteSource,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: ContactInviteSource? = null
    var accountId: String? = null
    var snapshot: MeContactsSnapshotDto? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // Stores the inner value unwrapped, then marks state with its sign bit while the low bits
        // keep the step.
        result = value.value
        this.state = this.state or Int.MIN_VALUE
        return repository2.saveSnapshot(null, null, null, this)
    }
}
