/*
 * One ToDevicesState variant, carrying only the device name.
 */
package app.ui.clipboard

internal data class OfflineDevice(val name: String) : ToDevicesState
