/*
 * Names one local and remote contact pair on a relay. It rejects a relay domain that is not
 * already normalized, and two ids for the same UUID.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import java.util.UUID

data class ContactTrustScope(
    val relayDomain: String,
    val localParticipantId: String,
    val remoteParticipantId: String,
) {
    init {
        require(CryptoHelpers.normalizeOrigin(relayDomain) == relayDomain)
        // The ids are compared in canonical UUID form, so ids that differ only in letter case
        // count as equal, and a non-UUID id throws.
        require(canonicalUuid(localParticipantId) != canonicalUuid(remoteParticipantId))
    }

    private fun canonicalUuid(value: String): String =
        UUID.fromString(value).toString()

    val stableId: String
        get() = "$relayDomain|$localParticipantId|$remoteParticipantId"
}
