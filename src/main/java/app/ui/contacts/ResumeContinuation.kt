/*
 * Holds a suspended call of ContactsViewModel.refreshFromResume. On resumption it stores the
 * result, sets the top bit of resumeState, and calls refreshFromResume again, passing itself as
 * the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.contacts

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(
    private val contactsViewModel: ContactsViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var owner: ContactsViewModel? = null
    var result: Any? = null
    var resumeState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        resumeState = resumeState or Int.MIN_VALUE
        return contactsViewModel.refreshFromResume(null, this)
    }
}
