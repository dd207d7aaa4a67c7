package com.pritabex.app.data.repository

internal class OutboxItemLookupAction(
    private val repository: ManualTransferRepository,
    private val itemId: String
) {
    /**
     * Each call queries the DAO again, and nothing is cached here.
     */
    suspend operator fun invoke() = repository.outboxDao.getById(itemId)
}
