package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class OutboxRepositoryContinuation2(private val repository: ShareLinkRepository) {
    var firstRepository: ShareLinkRepository? = null
    var name: String? = null
    var key: DeviceIdentity? = null
    var id: String? = null
    var result: Any? = null

    /**
     * Stores the resumed result, then returns revokeShareLink's Result for the stored id.
     */
    suspend fun invokeSuspend(result: Any?): Result<Any?> {
        this.result = result
        return repository.revokeShareLink(checkNotNull(id))
    }
}
