/*
 * Wraps the device id that is sent when asking for a challenge.
 */
package com.pritabex.app.data.model

data class DeviceChallengeRequest(
    val deviceId: String,
)
