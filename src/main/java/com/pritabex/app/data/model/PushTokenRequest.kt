/*
 * Carries a push token and its platform, which defaults to "fcm".
 */
package com.pritabex.app.data.model

data class PushTokenRequest(
    val platform: String = "fcm",
    val token: String,
)
