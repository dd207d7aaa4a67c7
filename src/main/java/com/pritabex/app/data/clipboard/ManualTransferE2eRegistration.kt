package com.pritabex.app.data.clipboard

/**
 * A device certificate and the account capability it is registered with, sent together.
 */
data class ManualTransferE2eRegistration(
    val device: ManualTransferDeviceCertificate,
    val account: ManualTransferAccountCapability,
)
