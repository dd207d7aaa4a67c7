@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.support.CompatUtils
import com.pritabex.app.data.db.ContactsDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ContactsSyncContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: ContactsDao? = null
    var key: String? = null
    var result: Any? = null
    var state: Int = 0

    /**
     * Only this frame carries data into clearAllForAccount; dao and key are passed as null.
     */
    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        // OR with Int.MIN_VALUE sets only the sign bit and keeps the low bits, so 2 becomes
        // 0x80000002.
        this.state = this.state or Int.MIN_VALUE
        return CompatUtils.clearAllForAccount(dao = null, key = null, continuation = this)
    }
}
