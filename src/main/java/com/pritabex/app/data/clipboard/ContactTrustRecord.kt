/*
 * Stores a contact's trusted key set, an optional candidate key set and the hashes of retired key
 * sets, all under one scope. validate checks that both key sets belong to the scope's relay and
 * remote participant.
 */
package com.pritabex.app.data.clipboard

data class ContactTrustRecord(
    val scope: ContactTrustScope,
    val currentKeySet: ContactClipboardPublicKeySet,
    val candidateKeySet: ContactClipboardPublicKeySet?,
    val retiredKeySetHashes: List<ByteArray>,
    val level: ContactTrustLevel,
    val status: ContactTrustStatus,
    val revision: Long,
) {
    fun currentHash(): ByteArray = currentKeySet.hash()

    fun validate() {
        require(revision >= 1L)
        currentKeySet.validate()
        require(currentKeySet.relayDomain == scope.relayDomain)
        require(currentKeySet.participantId == scope.remoteParticipantId)
        // Status is Changed exactly when a candidate key set is present, and no other status may
        // carry one.
        require((status == ContactTrustStatus.Changed) == (candidateKeySet != null))
        candidateKeySet?.let {
            it.validate()
            require(it.relayDomain == scope.relayDomain)
            require(it.participantId == scope.remoteParticipantId)
        }
        retiredKeySetHashes.forEach { require(it.size == 32) }
        // Retired hashes must be distinct by content.
        require(retiredKeySetHashes.map { hash -> hash.joinToString("") { "%02x".format(it) } }.toSet().size == retiredKeySetHashes.size)
    }
}
