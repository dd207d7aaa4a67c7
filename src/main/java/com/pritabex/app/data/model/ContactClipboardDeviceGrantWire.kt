/*
 * Same grant fields as ContactClipboardDeviceGrantResponse, without envelopeDigest or
 * createdAtUtc.
 */
package com.pritabex.app.data.model

/**
 * grantEpoch is a Long; every other field is a non-null String.
 */
data class ContactClipboardDeviceGrantWire(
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
    val ciphertext: String
)
