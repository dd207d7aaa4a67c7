/*
 * Builds one display label per device id, adding only as much detail as needed to tell devices
 * with the same name apart. Names are trimmed and compared case-insensitively, and blank names
 * fall back to the given unknown name. Ties are broken first by platform label, then by a trailing
 * slice of the device id.
 */
package app.clipboard3

internal object DeviceLabels {
    fun buildDeviceDisplayNames(
        devices: List<DeviceLabelInput>,
        platformLabel: (String?) -> String,
        unknownName: String,
    ): Map<String, String> {
        val result = linkedMapOf<String, String>()
        // Keys keep the order in which each name first appears, so the returned map lists devices
        // grouped by name rather than in input order.
        devices.groupBy { deviceNameOrDefault(unknownName, it).lowercase() }.forEach { (_, sameNameDevices) ->
            if (sameNameDevices.size == 1) {
                val device = sameNameDevices.first()
                result[device.deviceId] = deviceNameOrDefault(unknownName, device)
                return@forEach
            }

            sameNameDevices.groupBy { platformLabel(it.platform) }.forEach { (_, samePlatformDevices) ->
                if (samePlatformDevices.size == 1) {
                    val device = samePlatformDevices.first()
                    result[device.deviceId] = "${deviceNameOrDefault(unknownName, device)} (${platformLabel(device.platform)})"
                    return@forEach
                }

                // Suffixes keep only letters and digits, lowercased. For example, ids ab-12cd and
                // xy-12cd become ab12cd and xy12cd.
                val suffixById = samePlatformDevices.associateWith { device ->
                    device.deviceId.filter { it.isLetterOrDigit() }.lowercase()
                }
                val maxLength = suffixById.values.maxOf { it.length }
                // Starting at 4, the example ids both end in 12cd, so the length grows to 5 and
                // stops at b12cd and y12cd. If suffixes still repeat at the longest length, the
                // loop ends there anyway.
                var suffixLength = 4.coerceAtMost(maxLength)
                while (suffixLength < maxLength) {
                    val uniqueSuffixes = suffixById.mapValues { (_, deviceId) ->
                        deviceId.takeLast(suffixLength)
                    }
                    if (uniqueSuffixes.values.toSet().size >= suffixById.size) {
                        break
                    }
                    suffixLength++
                }

                suffixById.forEach { (device, deviceIdSuffix) ->
                    val shortId = deviceIdSuffix.takeLast(suffixLength)
                    result[device.deviceId] = "${deviceNameOrDefault(unknownName, device)} " +
                        "(${platformLabel(device.platform)}$shortId)"
                }
            }
        }

        return result
    }

    private fun deviceNameOrDefault(unknownName: String, label: DeviceLabelInput): String =
        label.name?.trim()?.takeIf { it.isNotEmpty() } ?: unknownName
}
