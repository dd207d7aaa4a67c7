package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Equality and hashing use identity, ownerScope and transferId.
 */
data class ManualTransferSession(
    val identity: DeviceIdentity,
    val ownerScope: String,
    val transferId: String,
)
