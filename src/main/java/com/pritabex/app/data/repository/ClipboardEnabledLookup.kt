/*
 * Finds this device's clipboard setting by fetching the account's devices for the given session
 * and picking the entry whose ID matches the stored device ID.
 */
package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot

internal class ClipboardEnabledLookup(
    private val services: DeviceRepository,
) : suspend (AuthSessionSnapshot) -> ClipboardEnabledState? {
    override suspend fun invoke(session: AuthSessionSnapshot): ClipboardEnabledState? {
        val devices = services.api.getMyDevices(expectedSession = session)
        // A failed response closes its error body and yields null, as does a missing body or no
        // matching unrevoked device.
        if (!devices.isSuccessful) {
            devices.errorBody()?.close()
            return null
        }
        val deviceId = services.tokenStore.getDeviceId()
        return devices.body()
            ?.devices
            ?.firstOrNull { it.deviceId == deviceId && !it.isRevoked }
            ?.let { ClipboardEnabledState(it.clipboardEnabledUpdatedMs, it.clipboardEnabled) }
    }
}
