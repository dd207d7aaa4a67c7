/*
 * Defines two total orderings for cached devices. Each starts from an imported primary comparator,
 * then puts the newest last-seen first, then sorts by case-insensitive name and finally by device
 * id.
 */
package app.clipboard

import app.ui.clipboard.DeviceListComparator
import app.ui.files.DeviceOnlineComparator
import com.pritabex.app.data.db.CachedDevice
import java.time.Instant
import java.util.Comparator
import java.util.Locale

/** Device name order, ignoring case; a missing name sorts as an empty one. */
private val deviceNameOrder: Comparator<CachedDevice> =
    compareBy { it.deviceName?.lowercase(Locale.ROOT) ?: "" }

/**
 * The final tie-breaker, so two devices order equal only when their ids are equal.
 */
private val deviceIdOrderLocal: Comparator<CachedDevice> = compareBy { it.deviceId }

/** Newest last-seen time first; an unparsable timestamp sorts last. */
private val deviceLastSeenNewestFirstLocal: Comparator<CachedDevice> =
    compareByDescending<CachedDevice> { dev ->
        runCatching { Instant.parse(dev.lastSeenAtUtc).toEpochMilli() }.getOrDefault(Long.MIN_VALUE)
    }

/**
 * The two public comparators share the same tie-breakers and differ only in their first
 * comparator.
 */
val deviceOnlineFirstNameLastSeen: Comparator<CachedDevice> =
    DeviceOnlineComparator<CachedDevice>()
        .then(deviceLastSeenNewestFirstLocal)
        .then(deviceNameOrder)
        .then(deviceIdOrderLocal)

val deviceNamePartitionedLastSeen: Comparator<CachedDevice> =
    DeviceListComparator()
        .then(deviceLastSeenNewestFirstLocal)
        .then(deviceNameOrder)
        .then(deviceIdOrderLocal)
