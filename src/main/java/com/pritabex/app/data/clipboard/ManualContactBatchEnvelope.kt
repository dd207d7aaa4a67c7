/*
 * Checks a contact batch envelope: the decoded manifest must hash to the admission's manifestHash,
 * and the admission's fields must pass validation.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

data class ManualContactBatchEnvelope(
    val admission: ManualContactBatchItemAdmission,
    val manifest: String
) {
    fun validateManifest() {
        WireCodec.ensure("contact_batch_manifest_invalid",
            WireCodec.toHex(WireCodec.sha256(WireCodec.decodeBase64Bounded(manifest, 73, 16457))) == admission.manifestHash)
        // Called only for its validation checks; the returned bytes are discarded.
        admission.signingBytes()
        WireCodec.decodeBase64Exact(64, admission.signature)
    }
}
