/*
 * Holds one contact's security review: its state, current and candidate codes and hashes, and
 * trust revision, from which activeCode picks the code to show.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

data class FileContactSecurityReview(
    val owner: DeviceIdentity,
    val recipientUserId: String,
    val participantId: String,
    val state: ContactSecurityState,
    val currentCode: String?,
    val candidateCode: String?,
    val currentHash: String?,
    val candidateHash: String?,
    val trustRevision: Long,
    val localParticipantId: String
) {
    // The code to show for the current review state, if any.
    val activeCode: String?
        get() = when (state) {
            // FirstUse and Changed show the candidate code, while Tofu and Verified show the
            // current one.
            ContactSecurityState.FirstUse,
            ContactSecurityState.Changed -> candidateCode
            ContactSecurityState.Tofu,
            ContactSecurityState.Verified -> currentCode
            // Unavailable gives null even when codes are present.
            ContactSecurityState.Unavailable -> null
        }
}
