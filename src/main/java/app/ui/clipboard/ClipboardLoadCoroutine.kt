package app.ui.clipboard

import recipients.eligibleRecipients

internal class ClipboardLoadCoroutine(
    private val owner: ClipboardViewModel,
    private val key: String,
    private val kind: Int,
) {
    // Kind 0 refreshes the devices and lists the recipients other than the device [key]; any other kind resolves an offer state.
    suspend fun invokeSuspend(): Any? {
        // Offer lookups return early and never trigger a device refresh.
        if (kind != 0) return owner.contactClipboardTransfer.resolveOfferState(key)
        val repository = owner.deviceRepository
        // Refresh first so the folders and selection read next are current.
        repository.refreshMyDevices()
        return eligibleRecipients(key, repository.devices.value) to repository.selectedDeviceIds.value
    }
}
