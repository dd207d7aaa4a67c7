/*
 * Carries two lists, failed transfer IDs and failed files, the second defaulting to empty.
 */
package com.pritabex.app.data.repository

data class AutoDownloadResult(
    val failedTransferIds: List<Any?>,
    val failedFiles: List<Any?> = emptyList(),
)
