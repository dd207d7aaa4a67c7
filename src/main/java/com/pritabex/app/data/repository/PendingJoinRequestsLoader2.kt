/*
 * Fetches pending device join requests for the scope's owner and returns the raw API response.
 */
package com.pritabex.app.data.repository

class PendingJoinRequestsLoader2(
    private val apiProvider: FileApprovalRepository,
    private val joinContext: ContactClipboardScope,
) {
    suspend fun load(): Any? = apiProvider.api.getPendingDeviceJoinRequests(joinContext.owner)
}
