/*
 * Same four fields, types and order as AccountKeyEnvelopeAckRequest.
 */
package com.pritabex.app.data.model

data class AckAccountKeyEnvelopeRequest(
  val keyVersion: Int,
  val envelopeFingerprint: String,
  val recipientPublicKeyFingerprint: String,
  val recipientPublicKeyRevision: Long,
)
