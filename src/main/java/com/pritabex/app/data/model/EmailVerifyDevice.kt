/*
 * Describes the device being verified: id, name, public key, an optional second key and key proof,
 * and capability flags, where only full folder sync defaults to off.
 */
package com.pritabex.app.data.model

data class EmailVerifyDevice(
    val deviceId: String,
    val deviceName: String,
    val platform: String = "android",
    val publicKey: String,
    val e2ePublicKey: String? = null,
    val e2eSupported: Boolean = true,
    val clipboardE2eSupported: Boolean = true,
    val fullFolderSyncSupported: Boolean = false,
    val keyProof: DeviceKeyProofPayload? = null
)
