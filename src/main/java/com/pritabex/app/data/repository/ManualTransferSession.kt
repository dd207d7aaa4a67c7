package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Equality and hashing use both identity and ownerScope.
 */
internal data class ManualTransferSession(
    val identity: DeviceIdentity,
    val ownerScope: String
)
