/*
 * An immutable record for reviewing a contact identity repair: owning session, participant,
 * directory revision and state, grant epoch, key hash and orphan-rekey flag.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity

data class ContactIdentityRepairReview(
    val owner: ClipboardSessionIdentity,
    val participant: String,
    val directoryRevision: Long,
    val grantEpoch: Long,
    val keyHash: String,
    val directoryState: String,
    val orphanRekey: Boolean,
)
