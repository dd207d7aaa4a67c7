/*
 * Keeps the locals of ResumableDownload.downloadFile across suspensions: the target file, the
 * callbacks, a running MessageDigest, a shared long counter and object reference, the read buffer
 * with its offset and byte counts, and an attempt number. Resuming calls downloadFile with null
 * and zero arguments and this object last.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.pritabex.app.data.repository

import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class DownloadContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var file: File? = null
    var value: String? = null
    var transform: Function3<*, *, *, *>? = null
    var callback: Function0<*>? = null
    var onProgress: Function1<*, *>? = null
    var onDone: Function1<*, *>? = null
    var digest: MessageDigest? = null
    var counter: Ref.LongRef? = null
    var reference: Ref.ObjectRef<*>? = null
    var buffer: ByteArray? = null
    var offset: Long = 0
    var bytesRead: Int = 0
    var read: Int = 0
    var attempt: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // ORs in the sign bit and keeps the stored resume point in the lower bits.
        label = label or Int.MIN_VALUE
        return ResumableDownload.downloadFile(null, 0L, null, null, null, null, 0, null, 0, this)
    }
}
