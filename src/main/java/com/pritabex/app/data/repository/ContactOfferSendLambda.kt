/*
 * Turns an attempt number into a TransferProgressUpdate for one contact and session, and hands it
 * to the local store's runIfOwner under the given key instead of running it directly.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

private class ContactOfferSendLambda(
    private val repository: ManualTransferRepository,
    private val key: String,
    private val scope: DeviceIdentity,
    private val contactId: String
) : suspend (Int) -> Unit {
    override suspend fun invoke(attempt: Int) {
        repository.localStore.runIfOwner(key, TransferProgressUpdate(attempt, repository, contactId, null, scope))
    }
}
