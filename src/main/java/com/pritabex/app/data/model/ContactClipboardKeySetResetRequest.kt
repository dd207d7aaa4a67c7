/*
 * Bundles a reset id with an expected directory revision and grant epoch for one key set reset.
 */
package com.pritabex.app.data.model

/**
 * Unset flags leave owner intent true and the other two false.
 */
data class ContactClipboardKeySetResetRequest(
    val relayDomain: String,
    val resetId: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val explicitOwnerIntent: Boolean = true,
    val manualContactKeyReset: Boolean = false,
    val allowNoLiveHolderRecovery: Boolean = false,
)
