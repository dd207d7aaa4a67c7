package com.pritabex.app.data.repository

import com.pritabex.app.data.model.PendingJoinRequest

/**
 * Deferred action on one pending join request. The kind value chooses between a check and a
 * removal.
 */
class PendingJoinRequestAction(
    private val owner: DeviceRepository,
    private val request: PendingJoinRequest,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val identity = owner.sessionStore.currentIdentity()
                // Yields the identity only while a session exists and the request is still
                // pending, otherwise null.
                if (identity == null || !owner.pendingJoinRequests.value.contains(request)) null else identity
            }
            1 -> {
                val requests = owner.pendingJoinRequests
                // Removes every entry with the same joinRequestId, not only an equal object.
                requests.value = requests.value.filter { it.joinRequestId != request.joinRequestId }
                Unit
            }
            else -> {
                val requests = owner.pendingJoinRequests
                requests.value = requests.value.filter { it.joinRequestId != request.joinRequestId }
                Unit
            }
        }
}
