/*
 * Fetches the pending device join requests for one session identity through the repository's API.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

private class PendingJoinRequestsLambda(
    private val repository: FileApprovalRepository,
    private val identity: DeviceIdentity
) {
    suspend fun invoke() =
        repository.api.getPendingDeviceJoinRequests(identity)
}
