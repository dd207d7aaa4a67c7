package app.ui.settings

import kotlinx.coroutines.delay

/**
 * Checks once a second, up to ten times, whether the stored timestamp changed; refreshes devices either way.
 */
suspend fun pollingLoop(vm: SettingsViewModel, eventTimestamp: Long) {
    // Waits at most ten seconds. observeDevices runs exactly once, whether or not the timestamp
    // changed.
    repeat(10) {
        delay(1_000)
        if (vm.tokenStore.lastBackgroundDeliveryAt != eventTimestamp) {
            vm.observeDevices()
            return
        }
    }
    vm.observeDevices()
}
