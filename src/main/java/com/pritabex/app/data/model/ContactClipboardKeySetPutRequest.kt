/*
 * Bundles ids, two public keys, a self-signature, and an expected directory revision and grant
 * epoch for one key set put.
 */
package com.pritabex.app.data.model

/**
 * Callers who omit the three flags get owner intent on and the other two off.
 */
data class ContactClipboardKeySetPutRequest(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: String,
    val signingPublicKey: String,
    val selfSignature: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val explicitOwnerIntent: Boolean = true,
    val replaceOrphanedKeySet: Boolean = false,
    val allowNoLiveHolderRecovery: Boolean = false,
)
