package com.pritabex.app.data.model

/** Директория / файл для UI. */
data class BrowseEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedAtUtc: String?,
)
