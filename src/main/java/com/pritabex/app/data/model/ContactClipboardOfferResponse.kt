package com.pritabex.app.data.model

/**
 * Envelope key and signature fields default to null, so an offer can be built without them. The v2
 * check needs a gap of exactly 604,800,000 ms; 604,800,001 ms or expiry at or before creation
 * yields false.
 */
data class ContactClipboardOfferResponse(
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
    val ephemeralPublicKey: String? = null,
    val contentNonce: String? = null,
    val contentDigest: String? = null,
    val wrapNonce: String? = null,
    val wrappedKey: String? = null,
    val senderSignature: String? = null,
    val envelopeDigest: String,
    val ciphertextLength: Int,
    val state: String,
    val revision: Long,
    val claim: ContactClipboardClaimProjection? = null,
    val receipt: ContactClipboardReceiptProjection? = null
) {
    /**
     * An offer counts as a v2 envelope when it expires exactly seven days after creation.
     */
    val isEnvelopeV2: Boolean
        get() =
            expiresAtUnixMs > createdAtUnixMs &&
                expiresAtUnixMs - createdAtUnixMs == 7L * 24L * 60L * 60L * 1_000L
}

/** One page of contact clipboard offers; [nextCursor] is null on the last page. */
data class ContactClipboardOfferPageResponse(
    val offers: List<ContactClipboardOfferResponse>,
    val nextCursor: String?,
)
