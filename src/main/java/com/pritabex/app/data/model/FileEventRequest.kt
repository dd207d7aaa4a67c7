/*
 * Reports an event of a given type at a relative path, with an optional timestamp.
 */
package com.pritabex.app.data.model

data class FileEventRequest(
    val relativePath: String,
    val type: String,
    val atUtc: String? = null
)
