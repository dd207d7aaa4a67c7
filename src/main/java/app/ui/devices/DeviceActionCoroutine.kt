/*
 * Runs one device action, either revoking access or changing clipboard sharing, as a suspend
 * function object that DevicesViewModel launches in its own scope. It reads the view model's
 * repository and error flow and calls the repository. On success it saves an updated set of
 * approved device ids and calls resumePendingApproval so pending key work runs again. A failure
 * only sets a text in errorMessage.
 */
package app.ui.devices

import com.pritabex.app.data.db.CachedDevice

/**
 * Here enabled means lostOrStolen for Revoke and the requested clipboard state for
 * ToggleClipboard.
 */
internal class DeviceActionCoroutine(
    private val kind: Kind,
    private val device: CachedDevice,
    private val viewModel: DevicesViewModel,
    private val enabled: Boolean,
) : suspend () -> Unit {

    /** The clipboard toggle, as the device list's switch launches it. */
    constructor(device: CachedDevice, viewModel: DevicesViewModel, enabled: Boolean, completion: Any?) : this(Kind.ToggleClipboard, device, viewModel, enabled)

    enum class Kind { Revoke, ToggleClipboard }

    override suspend fun invoke() {
        with(viewModel) {
            val repo = deviceRepository
            val errors = errorMessage
            when (kind) {
                Kind.Revoke -> {
                    val message = repo.revokeDeviceAccess(
                        deviceId = device.deviceId,
                        deviceName = device.deviceName,
                        lostOrStolen = enabled
                    )
                    // A non-null message from revokeDeviceAccess counts as success, and that
                    // message is shown to the user; null counts as failure.
                    if (message != null) {
                        // toMutableSet makes a copy, so the flow's current set is not changed in
                        // place; removing an id that is not in the set leaves it as it was.
                        val selected = repo.selectedDeviceIds.value.toMutableSet().also { it.remove(device.deviceId) }
                        repo.saveApprovedDevices(selected)
                        resumePendingApproval()
                        errors.value = message
                    } else {
                        errors.value = "Could not revoke this device"
                    }
                }

                Kind.ToggleClipboard -> {
                    // For the current device, only the repository flag is written, in either
                    // direction, and the approved set is untouched; the return skips the set
                    // update below.
                    if (device.isCurrentDevice) {
                        if (repo.setDeviceClipboard(device.deviceId, enabled)) {
                            resumePendingApproval()
                        } else {
                            errors.value = "Could not update clipboard sharing"
                        }
                        return
                    }
                    // For other devices, the repository is only written when enabling a device
                    // whose clipboard is off; for example, enabled=false gives ok=true and just
                    // removes the id from the approved set.
                    val ok = if (enabled && !device.clipboardEnabled) {
                        repo.setDeviceClipboard(device.deviceId, true)
                    } else {
                        true
                    }
                    if (!ok) {
                        errors.value = "Could not update clipboard sharing"
                    } else {
                        val selected = repo.selectedDeviceIds.value.toMutableSet().also {
                            if (enabled) it.add(device.deviceId) else it.remove(device.deviceId)
                        }
                        repo.saveApprovedDevices(selected)
                        resumePendingApproval()
                    }
                }
            }
        }
    }
}
