/*
 * Holds one key set record as read-only values: identifiers, two public keys, a signature, a hash,
 * two counters and state strings.
 */
package com.pritabex.app.data.model

/**
 * Equality, hashing and copy cover all fourteen properties; the last four default to null, so
 * callers may omit them.
 */
data class ContactClipboardKeySetResponse(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: String,
    val signingPublicKey: String,
    val selfSignature: String,
    val keySetHash: String,
    val directoryRevision: Long,
    val grantEpoch: Long,
    val state: String,
    val custody: String? = null,
    val orphanRekeyAvailable: Boolean? = null,
    val orphanRekeyAvailableAtUtc: String? = null,
    val quarantineEndsAtUtc: String? = null,
)
