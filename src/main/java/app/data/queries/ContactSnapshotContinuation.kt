@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.queries

import app.support.CompatUtils
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ContactSnapshotContinuation(
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var dao: ContactsDao? = null
    var deviceId: Any? = null
    var contactId: Any? = null
    var payload: Any? = null
    var snapshot: Any? = null
    var meta: ContactSnapshotMeta? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(p0: Result<Any?>): Any? {
        this.result = p0.value
        this.state = this.state or Int.MIN_VALUE
        // Resumes replaceContactSnapshot, which SyncStepFunction mode 0 also calls. Every value
        // argument is null; device, contact, payload, snapshot and meta are held in this frame.
        return CompatUtils.replaceContactSnapshot(
            deviceId = null,
            contactId = null,
            payload = null,
            snapshot = null,
            meta = null,
            dao = null,
            continuation = this,
        )
    }
}
