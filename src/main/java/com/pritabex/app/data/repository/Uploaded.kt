package com.pritabex.app.data.repository

/**
 * An UploadResult that carries a relative path and nothing else.
 */
data class Uploaded(val relativePath: String) : UploadResult
