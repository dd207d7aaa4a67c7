/*
 * Deletes one contact's file approval entry from the approval preferences and blocks until the
 * write finishes. getOrThrow rethrows any failure to open the preferences, and a failed commit
 * becomes an ApprovalException.
 */
package com.pritabex.app.data.repository

class ClearFileApprovalTask(
    val mode: Int,
    val storage: FileApprovalRepository,
    val approvalRecord: ContactClipboardScope
) {
    operator fun invoke() {
        // Both branches do the same removal, so mode does not change the outcome.
        when (mode) {
            0 -> {
                val o = storage.preferences().getOrThrow()
                // commit writes synchronously and returns false when the write fails, which is why
                // it is checked here.
                if (!o.edit().remove(approvalRecord.storageKey).commit()) {
                    throw ApprovalException("File approval storage is unavailable. Refresh to retry.", 0)
                }
            }
            else -> {
                val o = storage.preferences().getOrThrow()
                if (!o.edit().remove(approvalRecord.storageKey).commit()) {
                    throw ApprovalException("File approval storage is unavailable. Refresh to retry.", 0)
                }
            }
        }
    }
}
