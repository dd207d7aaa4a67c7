package com.pritabex.app.data.model

/**
 * The relay's version and the capabilities it advertises (e.g. "manual-transfer-batch-v2").
 */
data class VersionResponse(
    val version: String? = null,
    val capabilities: List<String>? = null
)
