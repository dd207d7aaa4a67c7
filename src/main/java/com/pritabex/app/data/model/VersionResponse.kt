package com.pritabex.app.data.model

/** The relay's version and the optional features it supports (for example "manual-transfer-batch-v2"). */
data class VersionResponse(
    val version: String? = null,
    val protocolVersion: Int? = null,
    val capabilities: List<String>? = null,
)
