/*
 * Carries the state of QueueReconciler.deleteQueuedFilesSuspend across suspensions: the file list,
 * its iterator, the current file and outbox item, two callbacks, an index and a count.
 * invokeSuspend stores the resumed value, sets the top bit of flags and re-enters the method with
 * null arguments.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import java.io.File

/**
 * Continuation state for QueueReconciler.deleteQueuedFilesSuspend.
 */
class FileImportContinuation(
    val owner2: QueueReconciler,
) {
    var owner: QueueReconciler? = null

    var file: File? = null

    var files: List<File>? = null

    var onFile: (() -> Any?)? = null

    var onBatch: ((Any?, Any?) -> Any?)? = null

    var iterator: Iterator<File>? = null

    var item: OutboxItem? = null

    var index: Int = 0

    var count: Int = 0

    var result: Any? = null

    var flags: Int = 0

    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.flags = this.flags or Int.MIN_VALUE
        return owner2.deleteQueuedFilesSuspend(null, null, null, null, this)
    }
}
