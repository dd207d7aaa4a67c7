/*
 * Carries refreshContacts' working values, the user and device ids, a contacts snapshot, a
 * timestamp and an attempt counter, across suspensions, together with the resumed result and step
 * label. Each resume records the result and calls refreshContacts again with null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspension state of [ContactInviteSource.refreshContacts].
 */
internal class ContactsSnapshotContinuation(
    private val outer: ContactInviteSource,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: ContactInviteSource? = null
    var userId: String? = null
    var deviceId: String? = null
    var snapshot: MeContactsSnapshotDto? = null
    var timestamp: Long = 0
    var attempt: Int = 0
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.refreshContacts(null, this)
    }
}
