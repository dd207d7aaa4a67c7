/*
 * Carries one version of a folder's key as ciphertext with its ephemeral public key and nonce; the
 * fingerprint defaults to null.
 */
package com.pritabex.app.data.model

data class FolderKeyEnvelopeResponse(
    val folderId: String,
    val keyVersion: Int,
    val ephemeralPublicKey: String,
    val ciphertext: String,
    val nonce: String,
    val envelopeFingerprint: String? = null
)
