/*
 * Builds the canonical byte encoding of a contact clipboard offer header and enforces the rules
 * that encoding relies on. toBytes runs validate first, so an invalid header throws
 * IllegalArgumentException instead of producing bytes. It then passes a fixed label and every
 * field, in a fixed order, to CryptoHelpers.
 */
package app.clipboard

import java.util.UUID

data class ContactClipboardOfferHeader(
    val relayDomain: String,
    val offerId: String,
    val senderParticipantId: String,
    val recipientParticipantId: String,
    val senderKeySetHash: ByteArray,
    val recipientKeySetHash: ByteArray,
    val createdAtUnixMs: Long,
    val expiresAtUnixMs: Long,
    val format: Int,
    val bundleLength: Int,
) {
    /**
     * Field order here is part of the encoding, so reordering or adding a field changes the bytes
     * for the same header.
     */
    fun toBytes(): ByteArray {
        validate()
        return CryptoHelpers.concatWithLabel(
            "relaydock-contact-offer-header-v1",
            CryptoHelpers.encodeUtf8WithLength(CryptoHelpers.normalizeOrigin(relayDomain)),
            CryptoHelpers.uuidToBytes(canonicalUuid(offerId)),
            CryptoHelpers.uuidToBytes(canonicalUuid(senderParticipantId)),
            CryptoHelpers.uuidToBytes(canonicalUuid(recipientParticipantId)),
            senderKeySetHash.copyOf(),
            recipientKeySetHash.copyOf(),
            CryptoHelpers.uint64Bytes(createdAtUnixMs),
            CryptoHelpers.uint64Bytes(expiresAtUnixMs),
            CryptoHelpers.uint32Bytes(format.toLong()),
            CryptoHelpers.uint32Bytes(bundleLength.toLong()),
        )
    }

    fun validate() {
        require(CryptoHelpers.normalizeOrigin(relayDomain) == relayDomain)
        require(senderKeySetHash.size == 32 && recipientKeySetHash.size == 32)
        require(format == 1 || format == 2 || format == 3)
        // Format 3 allows bundles of up to 8,388,608 bytes, while formats 1 and 2 allow up to
        // 1,048,576 bytes; every format needs at least 16.
        val maxBundle = if (format == 3) 8 * 1024 * 1024 else 1024 * 1024
        require(bundleLength in 16..maxBundle)
        require(createdAtUnixMs >= 0 && expiresAtUnixMs >= createdAtUnixMs)
        val lifetime = expiresAtUnixMs - createdAtUnixMs
        // Only 3,600,000 ms or 604,800,000 ms pass, so an offer created at 1,000 must expire at
        // 3,601,000 or 604,801,000.
        require(
            lifetime == 60 * 60 * 1_000L || lifetime == 7 * 24 * 60 * 60 * 1_000L,
        ) { "Contact offer lifetime must be exactly one hour (v1) or seven days (v2)." }
        // These calls are made only for their exception: an ID that UUID.fromString cannot parse
        // makes validate throw.
        canonicalUuid(offerId)
        canonicalUuid(senderParticipantId)
        canonicalUuid(recipientParticipantId)
    }

    /**
     * Any lifetime other than seven days reports 1, so only validated headers give a meaningful
     * version.
     */
    fun offerVersion(): Int =
        if (expiresAtUnixMs - createdAtUnixMs == 7 * 24 * 60 * 60 * 1_000L) 2 else 1

    companion object {
        @JvmStatic
        fun canonicalUuid(value: String): String = UUID.fromString(value).toString()
    }
}
