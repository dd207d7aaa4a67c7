/*
 * Holds the suspended state of ClipboardBrowseRepository.runBrowse across suspensions: the pending
 * folder, entries, owner and timeout values, a BrowseFolder holder, two timeout values and a step
 * counter. label is the state counter. invokeSuspend stores the result, sets label's sign bit and
 * re-enters runBrowse on owner with placeholder arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl

class RunBrowseContinuation(
    val owner: ClipboardBrowseRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var tokenKind: ClipboardBrowseRepository? = null
    var pendingFolder: Any? = null
    var pendingEntries: Any? = null
    var pendingOwner: Any? = null
    var pendingTimeout: Any? = null
    var folderHolder: BrowseFolder? = null
    var timeoutMillis: Long = 0L
    var timeoutMillis2: Long = 0L
    var step: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return owner.runBrowse(null, null, null, 0L, null, null, null, this)
    }
}
