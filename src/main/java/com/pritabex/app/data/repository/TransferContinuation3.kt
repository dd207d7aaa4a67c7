/*
 * Keeps the inputs and chunk progress of a suspended ClipboardFileUploader.uploadInternal call,
 * from the file, name and content type to the offset, chunk index and retry counters, so they
 * outlive each suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class TransferContinuation3(
    private val owner: ClipboardFileUploader,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    var repository: ClipboardFileUploader? = null
    var session: ClipboardSessionIdentity? = null
    var file: File? = null
    var name: String? = null
    var contentType: String? = null
    var title: String? = null
    var label: String? = null
    var onProgress: Function1<Any?, Any?>? = null
    var total: Long = 0
    var size: Long = 0
    var offset: Long = 0
    var chunkIndex: Int = 0
    var chunkCount: Int = 0
    var attempt: Int = 0
    var retries: Int = 0
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        // The whole Result is kept. The re-entry passes zero or null for every argument, so only
        // these fields and result go with it.
        result = value
        this.state = this.state or Int.MIN_VALUE
        return owner.uploadInternal(null, null, null, 0L, 0, 0L, null, null, null, 0L, null, this)
    }
}
