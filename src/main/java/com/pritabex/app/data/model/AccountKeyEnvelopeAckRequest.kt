/*
 * Groups a key version, two fingerprint strings and a recipient key revision.
 */
package com.pritabex.app.data.model

data class AccountKeyEnvelopeAckRequest(
  val keyVersion: Int,
  val envelopeFingerprint: String,
  val recipientPublicKeyFingerprint: String,
  val recipientPublicKeyRevision: Long,
)
