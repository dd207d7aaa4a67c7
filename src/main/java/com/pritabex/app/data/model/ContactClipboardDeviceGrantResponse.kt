/*
 * Holds one device grant: both devices' ids and public keys, epoch, key-set hash, nonce and
 * ciphertext.
 */
package com.pritabex.app.data.model

/**
 * Extends the wire fields with envelopeDigest and a nullable createdAtUtc.
 */
data class ContactClipboardDeviceGrantResponse(
    val relayDomain: String,
    val ownerParticipantId: String,
    val joinRequestId: String,
    val grantingDeviceId: String,
    val grantingDevicePublicKey: String,
    val joiningDeviceId: String,
    val joiningDevicePublicKey: String,
    val grantEpoch: Long,
    val keySetHash: String,
    val nonce: String,
    val ciphertext: String,
    val envelopeDigest: String,
    val createdAtUtc: String?
)
