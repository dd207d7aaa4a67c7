/*
 * Carries one name, usable as both ClipboardNotice and ToDevicesState.
 */
package app.ui.clipboard

internal data class ToDevice(val name: String) : ClipboardNotice, ToDevicesState
