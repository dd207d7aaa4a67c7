/*
 * Holds one device's end-to-end transfer setup: relay, root, device key and revision, plus an
 * optional profile and owner.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferE2eState(
    val protocolVersion: Int,
    val relay: String,
    val root: ManualTransferRoot,
    val deviceId: String,
    val devicePublicKey: String,
    val deviceKeyRevision: Long,
    val selectedLifetimeProfile: String? = null,
    val ownerUserId: String? = null,
)
