/*
 * Holds one own-device file approval: the owner identity and request id, optional codes, a digest
 * and attempt markers, counters defaulting to zero, and a keysKept flag.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

data class OwnDeviceFileApproval(
    val owner: DeviceIdentity,
    val requestId: String,
    val pairingCode: String,
    val securityCode: String? = null,
    val envelopeDigest: String? = null,
    val directoryRevision: Long = 0L,
    val grantEpoch: Long = 0L,
    val unknownCreationAttempt: String? = null,
    val expiredInviteAttempt: String? = null,
    val keysKept: Boolean = false
)
