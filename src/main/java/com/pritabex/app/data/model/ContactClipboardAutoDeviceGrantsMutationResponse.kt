/*
 * Carries a single saved count, which is zero unless one is given.
 */
package com.pritabex.app.data.model

data class ContactClipboardAutoDeviceGrantsMutationResponse(
    val saved: Int = 0,
)
