/*
 * Holds a participant's published key set root and turns it into a validated public key set. The
 * result must hash to the stated keySetHash.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto

data class ManualTransferRoot(val participantId: String, val keySetId: String, val keySetHash: String, val receivePublicKey: String, val signingPublicKey: String, val selfSignature: String, val epoch: Long) {
    internal fun publicKeySet(relay: String): ContactClipboardPublicKeySet { ManualTransferCrypto.require("manual_e2e_key_epoch_invalid", epoch > 0); ManualTransferCrypto.validateParticipantId(participantId); ManualTransferCrypto.validateParticipantId(keySetId)
        // The keys must decode to exactly 65 bytes each and the self-signature to 64 bytes. The
        // hex of the rebuilt set's hash must equal keySetHash, so any change to any field is
        // caught.
        return ContactClipboardPublicKeySet(relay, participantId, keySetId, ManualTransferCrypto.decodeBase64Fixed(65, receivePublicKey), ManualTransferCrypto.decodeBase64Fixed(65, signingPublicKey), ManualTransferCrypto.decodeBase64Fixed(64, selfSignature)).also { it.validate(); ManualTransferCrypto.require("manual_e2e_directory_invalid", ManualTransferCrypto.toHex(it.hash()) == keySetHash) }
    }
}
