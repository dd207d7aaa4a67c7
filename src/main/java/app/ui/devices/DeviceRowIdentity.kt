package app.ui.devices

import app.ui.components.DeviceItemAction

/** Per-device data a device row needs. */
data class DeviceRowIdentity(
    val name: String,
    val idSuffix: String?,
    val statusLabel: String,
    val statusKind: DeviceItemAction,
    val canChangeSettings: Boolean,
    val canRevoke: Boolean,
)
