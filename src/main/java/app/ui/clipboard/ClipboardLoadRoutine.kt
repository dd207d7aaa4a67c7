/*
 * Starts five fetches for the device's owner concurrently inside one coroutineScope and waits for
 * all of them. It then derives two offer-id sets and reads the local contact history, and packs
 * everything into a ClipboardLoad. Because the jobs run under coroutineScope, a failure in any
 * async job cancels the others and is rethrown to the caller.
 */
package app.ui.clipboard

import contacts.Contact
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ClipboardLoadRoutine(
    model: ClipboardViewModel,
    device: RecentLoad,
): ClipboardLoad = coroutineScope {
    val historyJob = async { model.refreshOffers(device.owner) }
    val settingsJob = async { model.deviceRepository.refreshMyDevices() }
    @Suppress("UNCHECKED_CAST")
    val contactsJob = async { TimestampSuspendLambda(model, 0).invoke(this) as Pair<List<Contact>, Boolean> }
    val contactOffersJob = async { model.contactClipboardTransfer.fetchOffers(device.owner, null) }
    val ownerDevicesJob = async { model.clipboardRepository.fetchRecentEvents(device.owner, 50, false) }

    // The first two jobs are awaited only for their side effects; the device list is later read
    // from deviceRepository.devices rather than taken from settingsJob's result.
    historyJob.await()
    settingsJob.await()
    val contactsResult = contactsJob.await()
    val contacts = contactsResult.first
    val contactsStale = contactsResult.second
    val contactOffers = contactOffersJob.await()
    val history = ownerDevicesJob.await()

    val contactHistory = contactOffers?.let { offers ->
        model.contactClipboardTransfer.collectAppliedOfferIds(offers)
    }.orEmpty()
    val contactPendingApplyOfferIds = contactOffers?.let { offers ->
        model.contactClipboardTransfer.collectWriteStartedOfferIds(offers)
    }.orEmpty()

    // Any failure reading the local contact history yields an empty list.
    val contactViews = runCatching {
        // This read happens after all awaits, so it starts only once the concurrent fetches have
        // finished.
        model.clipboardSession.listForOwner(device.owner)
    }.getOrDefault(emptyList())

    ClipboardLoad(
        history = history,
        devices = model.deviceRepository.devices.value,
        currentDeviceId = model.tokenStore.getDeviceId(),
        contacts = contacts,
        contactsStale = contactsStale,
        contactOffers = contactOffers,
        pendingContactAckOfferIds = contactHistory,
        contactApplyUnknownOfferIds = contactPendingApplyOfferIds,
        localContactHistory = contactViews,
    )
}
