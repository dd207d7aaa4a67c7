package app.ui.clipboard

/**
 * What a sent clip reached: every target offline, one named offline device (OfflineDevice) or a
 * count of devices (ToDevicesCount).
 */
interface ToDevicesState {
    data object AllOffline : ToDevicesState
}
