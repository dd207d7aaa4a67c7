/*
 * Carries one change record, pairing an id and cursor with optional details.
 */
package com.pritabex.app.data.model

data class ChangeEvent(
    val id: Long,
    val cursor: Long,
    val relativePath: String?,
    val operationType: String?,
    val operationId: String?,
    val fileRecord: FileRecordDto?,
    val createdAtUtc: String?
)
