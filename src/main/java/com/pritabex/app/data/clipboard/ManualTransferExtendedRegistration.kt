package com.pritabex.app.data.clipboard

/**
 * The registration sent when the manual-v1-lifetime-30d7d-v1 profile is selected.
 */
data class ManualTransferExtendedRegistration(
    val device: ManualTransferDeviceCertificate,
    val account: ManualTransferAccountCapability,
)
