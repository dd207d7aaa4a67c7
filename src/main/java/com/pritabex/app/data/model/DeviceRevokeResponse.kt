/*
 * Holds a device-revocation result and turns it into one user-facing sentence, choosing the
 * wording from whether the device was lost or stolen, whether contact keys rotated, and any
 * refusal reason.
 */
package com.pritabex.app.data.model

data class DeviceRevokeResponse(
    val status: String? = null,
    val contactKeysRotated: Boolean? = null,
    val contactKeysRotationRefused: String? = null,
    val quarantineEndsAtUtc: String? = null,
) {
    /**
     * Only lost or stolen revocations mention contact keys, and rotatedNow matters only when
     * contactKeysRotated is true.
     */
    fun afterRevokeMessage(
        deviceName: String,
        lostOrStolen: Boolean,
        rotatedNow: Boolean,
    ): String {
        // A blank name such as "  " becomes "Device", so no message starts empty.
        val name = deviceName.ifBlank { "Device" }
        if (!lostOrStolen) {
            return "$name revoked"
        }
        if (contactKeysRotated == true) {
            return if (rotatedNow) {
                "$name revoked and your contact keys were replaced. Your contacts will see a key change."
            } else {
                "$name revoked and your contact keys were marked for replacement."
            }
        }
        // The reason is trimmed, so " not_holder " still matches; a null or blank reason becomes
        // "" (no replacement needed), and unknown codes fall to the generic wording.
        return when (contactKeysRotationRefused?.trim().orEmpty()) {
            "quarantined" -> {
                // A null label drops the availability date from the message.
                val label = formatRelayUtcTimestamp(quarantineEndsAtUtc)
                if (label != null) {
                    "$name revoked. Contact keys were not replaced because this device received them recently (available after $label)."
                } else {
                    "$name revoked. Contact keys were not replaced because this device received them recently."
                }
            }
            "key_proof_pending" ->
                "$name revoked. Verify this device's encryption identity before replacing contact keys."
            "not_holder" ->
                "$name revoked. Contact keys were not replaced because this device does not hold your contact keys."
            "keys_already_rekeying" ->
                "$name revoked. Contact keys are already being replaced."
            "removed_device_had_no_keys" ->
                "$name revoked. Contact keys were kept because that device never held them."
            "" -> "$name revoked. Contact keys did not need replacement."
            else -> "$name revoked. Contact keys were not replaced."
        }
    }
}
