package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedDevice

/** The account's own devices that can take part in end-to-end key exchange. */
object E2eDevices {
    /** The devices other than [selfDeviceId] that are not revoked and support E2E. */
    fun otherDevices(selfDeviceId: String, devices: List<CachedDevice>): List<CachedDevice> =
        devices.filter { !it.isRevoked && !it.isCurrentDevice && it.deviceId != selfDeviceId && it.e2eSupported }
}
