package com.pritabex.app.data.model

/**
 * Data Transfer Object for file records.
 */
data class FileRecordDto(
    val id: String,
    val relativePath: String?,
    val originalFileName: String?,
    val storedFileName: String?,
    val size: Long,
    val contentHash: String?,
    val version: Int,
    val uploadedAtUtc: String?,
    val isDeleted: Boolean,
    val deletedAtUtc: String?,
    val folderId: String?
)
