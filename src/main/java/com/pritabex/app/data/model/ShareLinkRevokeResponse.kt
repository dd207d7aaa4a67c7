/*
 * Pairs a status string with the id of the share link it concerns.
 */
package com.pritabex.app.data.model

data class ShareLinkRevokeResponse(
    val status: String,
    val id: String,
)
