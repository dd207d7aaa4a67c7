package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedDevice

/** The account's devices that take part in end-to-end encrypted transfers. */
object E2eDevices {
    /** The account's other devices that are not revoked and support encrypted transfers. */
    fun otherDevices(selfDeviceId: String, devices: List<CachedDevice>): List<CachedDevice> =
        devices.filter { !it.isRevoked && it.e2eSupported && it.deviceId != selfDeviceId }
}
