/*
 * Resumes ManualTransferRepository.uploadFile with this frame as continuation and hands its
 * outcome straight back, suspension marker included.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import java.io.File
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FileWriteContinuation(
    val repository: ManualTransferRepository,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) { var session: ManualTransferRepository? = null; var file: File? = null; var result: Any? = null; var label: Int = 0; public override fun invokeSuspend(result: Result<Any?>): Any? {
    // Stored on the frame before re-entry, since every other argument below is null or false.
    this.result = result.value
    label = label or Int.MIN_VALUE
    return repository.uploadFile(null, null, null, false, null, this)
} }
