/*
 * Holds the suspended state of AppSharePreferences.loadAccountState: the preferences, the account
 * and one pending value. invokeSuspend stores the result, sets label's sign bit and re-enters
 * loadAccountState with preferences, null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import account.ClipboardAccount
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StateContinuation(
    val preferences: AppSharePreferences,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: AppSharePreferences? = null
    var device: ClipboardAccount? = null
    var pending: Any? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return AppSharePreferences.loadAccountState(preferences, null, null, this)
    }
}
