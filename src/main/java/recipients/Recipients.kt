package recipients

import com.pritabex.app.data.db.CachedDevice

/**
 * Devices a clipboard item can be sent to: not this device, not revoked, with clipboard sync on and
 * end-to-end clipboard encryption supported. List order is kept.
 */
fun eligibleRecipients(currentDeviceId: String?, devices: List<CachedDevice>): List<CachedDevice> =
    devices.filter {
        it.deviceId != currentDeviceId && !it.isCurrentDevice && !it.isRevoked &&
            it.clipboardEnabled && it.clipboardE2eSupported
    }

/** The earlier selection, less devices no longer among [recipients] and this device. */
fun retainSelectedRecipients(
    selected: Set<String>,
    recipients: List<CachedDevice>,
    currentDeviceId: String?,
): Set<String> {
    val ids = recipients.mapTo(HashSet()) { it.deviceId }
    return selected.filterTo(LinkedHashSet()) { it in ids && it != currentDeviceId }
}
