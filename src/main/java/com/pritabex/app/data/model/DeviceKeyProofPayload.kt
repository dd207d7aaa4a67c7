/*
 * Pairs a proof string with the challenge id it belongs to.
 */
package com.pritabex.app.data.model

data class DeviceKeyProofPayload(
    val challengeId: String,
    val proof: String
)
