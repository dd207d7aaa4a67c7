package com.pritabex.app.data.model

data class ShareLinkUploadLimitsResponse(
    val maxUploadBytes: Long,
    val chunkSizeBytes: Long? = null,
    val maxExpiryHours: Int? = null,
)
