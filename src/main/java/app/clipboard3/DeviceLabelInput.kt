/*
 * Carries one device's id with its optional name and platform.
 */
package app.clipboard3

data class DeviceLabelInput(
    val deviceId: String,
    val name: String?,
    val platform: String?,
)
