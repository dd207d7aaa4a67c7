/*
 * Stores the resumed value, then lists folder entries with four null arguments and zero.
 */
package com.pritabex.app.data.repository

class TransferRepositoryContinuation(private val repository: RemoteBrowseRepository) {
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        return repository.listFolderEntries(null, null, null, null, 0L)
    }
}
