/*
 * Fetches pending device join requests for the owner's identity from its API.
 */
package com.pritabex.app.data.repository

internal class PendingJoinRequestsLoader(private val owner: TransferScope) {
    suspend operator fun invoke(): Any? {
        return owner.api.getPendingDeviceJoinRequests(owner.identity)
    }
}
