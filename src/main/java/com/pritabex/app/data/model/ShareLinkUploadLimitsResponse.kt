package com.pritabex.app.data.model

/**
 * The largest encrypted upload the relay accepts for a share link.
 */
data class ShareLinkUploadLimitsResponse(
    val maxUploadBytes: Long
)
