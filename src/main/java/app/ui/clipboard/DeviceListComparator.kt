package app.ui.clipboard

import com.pritabex.app.data.db.CachedDevice

/** Device list order: this device first, then the other active devices, revoked devices last. */
class DeviceListComparator : Comparator<CachedDevice> {
    override fun compare(a: CachedDevice, b: CachedDevice): Int =
        compareValuesBy(a, b, { !it.isCurrentDevice }, { it.isRevoked })
}
