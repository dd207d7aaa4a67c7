package app.ui.clipboard

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs five loads concurrently and joins them into one snapshot; a failure in any load cancels the
 * others and is rethrown from this call.
 */
internal suspend fun ClipboardLoadRoutine(
    model: ClipboardViewModel,
    device: ShareErrorState,
): ClipboardLoad = coroutineScope {
    val historyJob = async { refreshHistory(model) }
    val settingsJob = async { RecentDeviceFooterCoroutine(model, device) }
    val contactsJob = async { TimestampSuspendLambda(model) }
    val contactOffersJob = async { GroupFooterCoroutine(model) }
    val ownerDevicesJob = async { loadHistory(model, device) }

    // These two are awaited only so their failures surface and they finish before the snapshot is
    // built; their results are discarded.
    historyJob.await()
    settingsJob.await()
    val contactsResult = contactsJob.await()
    val contacts = contactsResult.first
    val contactsStale = contactsResult.second
    val contactOffers = contactOffersJob.await()
    val history = ownerDevicesJob.await()

    // A null offer list gives empty id sets here, never null.
    val contactHistory = contactOffers?.let { offers ->
        model.contactClipboardTransfer.collectAppliedOfferIds(offers)
    }.orEmpty()
    val contactPendingApplyOfferIds = contactOffers?.let { offers ->
        model.contactClipboardTransfer.collectWriteStartedOfferIds(offers)
    }.orEmpty()

    // Any failure reading the local contact history yields an empty list.
    val contactViews = runCatching {
        model.clipboardLazy.value.listForOwner(device.owner)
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
