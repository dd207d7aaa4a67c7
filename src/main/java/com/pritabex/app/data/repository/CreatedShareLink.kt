/*
 * Pairs a created share link's response with its URL, forwarding the response's id and token as
 * properties.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ShareLinkResponse

data class CreatedShareLink(val response: ShareLinkResponse, val url: String) {
    val id: String get() = response.id
    val token: String get() = response.token
}
