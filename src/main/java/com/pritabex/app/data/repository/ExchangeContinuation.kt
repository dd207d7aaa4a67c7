/*
 * Holds the resumed value for ClipboardSession.recoverKeySet, sets the top bit of flags, then
 * re-enters that method with null arguments and itself.
 */
package com.pritabex.app.data.repository

/**
 * Continuation state for ClipboardSession.recoverKeySet.
 */
class ExchangeContinuation(
    val owner: ClipboardSession,
) {
    var result: Any? = null

    var flags: Int = 0

    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.flags = this.flags or Int.MIN_VALUE
        return owner.recoverKeySet(null, null, null, this)
    }
}
