package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Value type. acknowledgedKeyBase64 is the only field allowed to be null.
 */
public data class AccountKeyReadiness(
    public val identity: DeviceIdentity,
    public val version: Int,
    public val recipientFingerprint: String,
    public val retryAfterNanos: Long,
    public val acknowledgedKeyBase64: String?,
)
