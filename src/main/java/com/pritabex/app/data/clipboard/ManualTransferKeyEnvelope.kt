/*
 * Pairs an admission with a Base64 manifest and checks the manifest against the admission's hash.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto

data class ManualTransferKeyEnvelope(
    val admission: ManualTransferAdmission,
    val manifest: String,
) {
    internal fun validateManifest(): ByteArray {
        // Fails unless the hex SHA-256 of the size-bounded decoded manifest equals
        // admission.manifestHash.
        ManualTransferCrypto.require(
            "manual_e2e_manifest_invalid",
            ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(ManualTransferCrypto.decodeBase64Bounded(manifest, 73, 16457))) ==
                admission.manifestHash,
        )
        admission.signingBytes()
        // Returns the admission signature decoded as exactly 64 bytes.
        return ManualTransferCrypto.decodeBase64Fixed(64, admission.signature)
    }
}
