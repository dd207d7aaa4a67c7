/*
 * Holds the suspended state of FileUploader.digestAndStream across suspensions: the account, input
 * stream, name, progress callback, running MessageDigest and the byte counters. label2, not the
 * String field label, is the state counter. invokeSuspend stores the result, sets label2's sign
 * bit and re-enters digestAndStream with placeholder arguments and this object. The suppress
 * annotation allows use of the internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import account.ClipboardAccount
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.jvm.internal.ContinuationImpl

class DigestStreamContinuation(
    val uploader: FileUploader,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: FileUploader? = null
    var account: ClipboardAccount? = null
    var input: InputStream? = null
    var name: String? = null
    var label: String? = null
    var progress: Function1<*, *>? = null
    var digest: MessageDigest? = null
    var total: Long = 0L
    var sent: Long = 0L
    var size: Long = 0L
    var chunk: Int = 0
    var count: Int = 0
    var result: Any? = null
    var label2: Int = 0

    @Throws(StreamTransferException::class, IOException::class, NoSuchAlgorithmException::class)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label2 = this.label2 or Int.MIN_VALUE
        return FileUploader.digestAndStream(uploader, null, null, null, 0L, 0, 0L, null, null, this)
    }
}
