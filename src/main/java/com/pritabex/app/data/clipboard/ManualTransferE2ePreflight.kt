/*
 * Gathers the inputs for an end-to-end manual transfer: protocol version, relay, both roots, and
 * optional device, account and lifetime data, with the last four fields defaulting to null.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferE2ePreflight(
   val protocolVersion: Int,
   val relay: String,
   val sender: ManualTransferRoot,
   val recipient: ManualTransferRoot,
   val device: ManualTransferDeviceCertificate?,
   val account: ManualTransferAccountCapability?,
   val recipientUserId: String?,
   val selectedLifetimeProfile: String? = null,
   val lifetimeRegistration: ManualTransferExtendedRegistration? = null,
   val accountLifetimeSupport:
      ManualTransferAccountLifetimeSupport? = null,
   val legacyAccount: ManualTransferAccountCapability? = null,
)
