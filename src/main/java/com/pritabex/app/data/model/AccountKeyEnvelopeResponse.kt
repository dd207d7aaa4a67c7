/*
 * Holds a versioned envelope as ephemeral public key, ciphertext and nonce strings.
 */
package com.pritabex.app.data.model

data class AccountKeyEnvelopeResponse(
  val keyVersion: Int,
  val ephemeralPublicKey: String,
  val ciphertext: String,
  val nonce: String,
  val envelopeFingerprint: String = "",
  val recipientPublicKeyFingerprint: String = "",
  val recipientPublicKeyRevision: Long = 0L,
)
