/*
 * Saves the resumed value in result, then returns whatever the repository's owner-copy lookup
 * gives when called with null.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class ReceiptRepositoryContinuation(private val repository: EncryptedFileSender) {
    var sourceRepository: EncryptedFileSender? = null
    var key: DeviceIdentity? = null
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        return repository.findOwnerCopy(null)
    }
}
