/*
 * Carries one clipboard offer's relay, participant, timing and cryptographic fields as read-only
 * values, with keys, nonces, digests and signatures all held as strings.
 */
package com.pritabex.app.data.model

/**
 * As a data class, equals and hashCode compare every property listed here.
 */
data class ContactClipboardOfferCreateMetadata(
    val relayDomain: String,
    val offerId: String,
    val senderParticipantId: String,
    val recipientParticipantId: String,
    val senderKeySetHash: String,
    val recipientKeySetHash: String,
    val createdAtUnixMs: Long,
    val expiresAtUnixMs: Long,
    val format: Int,
    val bundleLength: Int,
    val ephemeralPublicKey: String,
    val contentNonce: String,
    val contentDigest: String,
    val wrapNonce: String,
    val wrappedKey: String,
    val senderSignature: String,
    val envelopeDigest: String
)
