/*
 * Bundles a ready-to-send transfer: the payload file, its key envelope and manifest, the encoded
 * admission header, and the envelope as a JSON body.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import java.io.File
import okhttp3.RequestBody

data class ManualTransferPrepared(
    val wire: File,
    val envelope: ManualTransferKeyEnvelope,
    val logical: ManualTransferEncryptedManifest,
    val admissionHeader: String,
    val envelopeBody: RequestBody,
)
